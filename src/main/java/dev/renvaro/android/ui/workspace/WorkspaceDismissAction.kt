package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Takes no index; each call goes straight to the store.
 */
private class WorkspaceDismissAction(
    private val store: WorkspaceStore,
) : () -> Unit {
    override fun invoke() {
        store.dismissActions()
    }
}
