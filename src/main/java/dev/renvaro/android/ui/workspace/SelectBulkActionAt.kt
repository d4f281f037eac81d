/*
 * Forwards an index to the store to highlight that bulk action, without activating it.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

internal class SelectBulkActionAt(
    private val receiver: WorkspaceStore
) : (Int) -> Unit {
    override operator fun invoke(index: Int) = receiver.selectBulkActionAt(index)
}
