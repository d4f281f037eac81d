/*
 * Serializable cancel reply holding only the resulting batch status.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcCancelResult(
    val status: PcBatchStatus,
)
