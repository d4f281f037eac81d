/*
 * Holds one save's sync conflict as serializable data: its hashes, head version, a reason and the
 * resolutions allowed.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

/**
 * Because every field but gameSaveId has a default, decoding accepts payloads that leave any of
 * those fields out.
 */
@Serializable
data class SyncConflict(
    val gameSaveId: String,
    val localHash: String = "",
    val deviceBaseHash: String? = null,
    val serverDeviceBaseHash: String? = null,
    val headHash: String = "",
    val headVersion: Long = 0,
    val reason: String = "This device and the cloud both contain changes.",
    val allowedResolutions: List<String> = listOf("USE_CLOUD", "USE_LOCAL")
)
