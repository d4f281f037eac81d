/*
 * Forwards closing the single-entry action menu to the store as a no-argument callback.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

internal class DismissActions(
    private val receiver: WorkspaceStore
) : () -> Unit {
    override operator fun invoke() = receiver.dismissActions()
}
