/*
 * Forwards closing the bulk action popover to the store as a no-argument callback.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

internal class DismissBulkActions(
    private val receiver: WorkspaceStore
) : () -> Unit {
    override operator fun invoke() = receiver.dismissBulkActions()
}
