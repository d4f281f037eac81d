package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Callable as a () -> Unit; each call dismisses the vault box dialog.
 */
private class VaultBoxDismissAction(
    private val store: WorkspaceStore,
) : () -> Unit {
    override fun invoke() = store.dismissVaultBoxDialog()
}
