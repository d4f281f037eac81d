/*
 * Forwards a chosen action index to the store, activating that entry's action.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

internal class ActivateActionAt(
    private val receiver: WorkspaceStore
) : (Int) -> Unit {
    override operator fun invoke(index: Int) = receiver.activateActionAt(index)
}
