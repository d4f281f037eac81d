package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Non-bulk counterpart of ActivateBulkActionAt; forwards the index unchanged, with no range check
 * here.
 */
private class ActivateActionAt(private val store: WorkspaceStore) : (Int) -> Unit {
    override fun invoke(index: Int) {
        store.activateActionAt(index)
    }
}
