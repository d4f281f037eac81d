/*
 * Sends a release for one source or for many, and applies the result to state, dropping results
 * whose requestEpoch is stale. On failure it puts back the bulkSelection and releaseReview passed
 * in, so the same review is shown again with the error.
 */
package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcReleaseSource
import kotlinx.coroutines.flow.update

internal suspend fun WorkspaceStore.submitRelease(
    review: ReleaseReview,
    releaseSources: List<PcReleaseSource>,
    requestEpoch: Long,
    bulkSelection: BulkSelection?,
) {
    val result = runCatching {
        // single() throws unless exactly one source is given, and runCatching turns that into the
        // failure path.
        if (review.bulk) api.bulkRelease(releaseSources) else api.release(releaseSources.single())
    }
    if (result.isSuccess) {
        // Results from an older session are dropped.
        if (requestEpoch != sessionEpoch) return
        val confirmation = result.getOrThrow()
        _state.update {
            it.copy(
                notice = confirmation.message,
                error = null,
                mutating = false,
            )
        }
        refresh(resetPageIndexes = false)
    }
    result.exceptionOrNull()?.let { error ->
        if (requestEpoch != sessionEpoch) return@let
        _state.update {
            it.copy(
                mutating = false,
                error = error.message ?: "The Pokémon could not be released.",
                bulkSelection = bulkSelection,
                releaseReview = review,
            )
        }
    }
}
