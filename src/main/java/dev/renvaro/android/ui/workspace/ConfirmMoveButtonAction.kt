/*
 * Callback that forwards a button press to the store's move confirmation.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

private class ConfirmMoveButtonAction(private val store: WorkspaceStore) : () -> Unit {
    override fun invoke() {
        store.confirmMove()
    }
}
