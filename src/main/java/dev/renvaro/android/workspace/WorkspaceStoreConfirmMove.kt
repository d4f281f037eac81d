/*
 * Sends one staged move to the api, choosing the call from the kinds of its source and target,
 * then folds the outcome into the store's state. On success it stores the returned message as the
 * notice, clears the carry and error, and refreshes without resetting page indexes. On failure the
 * carry is kept and an error is shown. Both paths end mutating and drop results whose requestEpoch
 * no longer matches sessionEpoch.
 */
package dev.renvaro.android.workspace

import kotlinx.coroutines.flow.update

internal suspend fun WorkspaceStore.confirmMove(pendingMove: PendingMove, requestEpoch: Long) {
    val message = runCatching {
        when (val source = pendingMove.source) {
            is CarrySource.Cloud -> when (val target = pendingMove.target) {
                is DropTarget.Cloud -> api.moveInVault(source.entryId, target.destination).message
                is DropTarget.Game -> api.withdrawFromPc(source.entryId, target.destination).message
            }
            is CarrySource.Game -> when (val target = pendingMove.target) {
                is DropTarget.Cloud -> api.depositToPc(source.source, target.destination).message
                is DropTarget.Game -> if (source.gameId == target.gameId) {
                    // Equal game ids mean a move inside one game; different ids go through
                    // transferBetweenGames instead.
                    api.moveInGame(source.source, target.destination).message
                } else {
                    api.transferBetweenGames(source.source, target.destination).message
                }
            }
        }
    }
    if (message.isSuccess) {
        // Results from an older session are dropped.
        if (requestEpoch != sessionEpoch) return
        val confirmation = message.getOrThrow()
        _state.update {
            it.copy(
                notice = confirmation,
                carry = null,
                error = null,
                mutating = false,
            )
        }
        refresh(resetPageIndexes = false)
    }
    message.exceptionOrNull()?.let { error ->
        if (requestEpoch != sessionEpoch) return@let
        // When the error has no message, the fallback text depends on pendingMove.immediate.
        _state.update {
            it.copy(
                mutating = false,
                error = error.message
                    ?: if (pendingMove.immediate) "The Cloud PC move could not be saved." else "The move could not be staged.",
            )
        }
    }
}
