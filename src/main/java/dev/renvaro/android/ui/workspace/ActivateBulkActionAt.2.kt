package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Callback form of store.activateBulkActionAt; the index reaches the store unchanged and with no
 * range check.
 */
private class ActivateBulkActionAt(private val store: WorkspaceStore) : (Int) -> Unit {
    override fun invoke(index: Int) {
        store.activateBulkActionAt(index)
    }
}
