package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Non-bulk counterpart of SelectBulkActionAt; the index goes unchanged to store.selectActionAt.
 */
private class SelectActionAt(private val store: WorkspaceStore) : (Int) -> Unit {
    override fun invoke(index: Int) {
        store.selectActionAt(index)
    }
}
