/*
 * Serializable batch record; restoreCheckpointId defaults to null when absent from decoded input.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcPendingBatch(
    val id: String,
    val kind: PcBatchKind,
    val description: String,
    val restoreCheckpointId: String? = null,
    val createdAt: String,
)
