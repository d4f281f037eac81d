/*
 * State for reviewing a pending batch cancellation; confirmation starts unselected.
 */
package dev.renvaro.android.workspace

data class PendingBatchCancellationReview(
    val batchId: String,
    val description: String,
    val confirmSelected: Boolean = false
)
