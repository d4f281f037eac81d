/*
 * Serializable device identity for sync; platform defaults to ANDROID unless supplied.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncDevice(
    val id: String,
    val label: String,
    val platform: String = "ANDROID",
)
