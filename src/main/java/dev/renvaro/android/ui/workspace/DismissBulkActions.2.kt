package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * No-argument callback forwarding to store.dismissBulkActions; it holds nothing but the store
 * reference.
 */
private class DismissBulkActions(private val store: WorkspaceStore) : () -> Unit {
    override fun invoke() {
        store.dismissBulkActions()
    }
}
