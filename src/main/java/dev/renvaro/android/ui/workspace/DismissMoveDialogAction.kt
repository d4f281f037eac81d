package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Dismissal callback for the move dialog; only calls dismissMove.
 */
private class DismissMoveDialogAction(private val store: WorkspaceStore) : () -> Unit {
    override fun invoke() {
        store.dismissMove()
    }
}
