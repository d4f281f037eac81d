/*
 * Forwards an index to the store, activating that entry of the bulk action list.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

internal class ActivateBulkActionAt(
    private val receiver: WorkspaceStore
) : (Int) -> Unit {
    override operator fun invoke(index: Int) = receiver.activateBulkActionAt(index)
}
