package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Adapts store.selectBulkActionAt to an (Int) -> Unit callback; the index is forwarded unchecked.
 */
private class SelectBulkActionAt(private val store: WorkspaceStore) : (Int) -> Unit {
    override fun invoke(index: Int) {
        store.selectBulkActionAt(index)
    }
}
