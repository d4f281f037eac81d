/*
 * Callback that forwards a button press to the store's move dismissal.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

private class DismissMoveButtonAction(private val store: WorkspaceStore) : () -> Unit {
    override fun invoke() {
        store.dismissMove()
    }
}
