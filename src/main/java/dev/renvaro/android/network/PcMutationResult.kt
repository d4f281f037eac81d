/*
 * Serializable reply to a PC change, carrying a pending batch ID and a message.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
public data class PcMutationResult(
    public val pendingBatchId: String,
    public val message: String,
)
