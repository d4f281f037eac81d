package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Non-bulk counterpart of DismissBulkActions; every call reaches store.dismissActions, with
 * nothing cached here.
 */
private class DismissActions(private val store: WorkspaceStore) : () -> Unit {
    override fun invoke() {
        store.dismissActions()
    }
}
