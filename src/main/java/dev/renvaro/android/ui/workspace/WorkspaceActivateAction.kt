package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Passes the index to the store unchanged; no range check happens here.
 */
private class WorkspaceActivateAction(
    private val store: WorkspaceStore,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        store.activateActionAt(index)
    }
}
