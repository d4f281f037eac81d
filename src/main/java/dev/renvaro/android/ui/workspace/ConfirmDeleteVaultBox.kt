/*
 * Forwards the confirmation of a pending vault box deletion to the store.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

internal class ConfirmDeleteVaultBox(
    private val receiver: WorkspaceStore
) : () -> Unit {
    override operator fun invoke() = receiver.confirmDeleteVaultBox()
}
