/*
 * Forwards dismissal of the vault box dialog to the store as a callback.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

internal class DismissVaultBoxDialog(
    private val receiver: WorkspaceStore
) : () -> Unit {
    override operator fun invoke() = receiver.dismissVaultBoxDialog()
}
