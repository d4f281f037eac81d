/*
 * Serializable entry pairing a save id with the hash that was applied.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class CompleteItem(
    val gameSaveId: String,
    val appliedHash: String,
)
