package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Confirmation callback for the move dialog; only calls confirmMove.
 */
private class ConfirmMoveDialogAction(private val store: WorkspaceStore) : () -> Unit {
    override fun invoke() {
        store.confirmMove()
    }
}
