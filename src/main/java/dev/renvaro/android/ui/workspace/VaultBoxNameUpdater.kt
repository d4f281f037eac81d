/*
 * Forwards each string it receives to the store's vault box name update, for use wherever a
 * (String) -> Unit is expected.
 */
package dev.renvaro.android.ui.workspace

import dev.renvaro.android.workspace.WorkspaceStore

private class VaultBoxNameUpdater(
    private val store: WorkspaceStore,
) : (String) -> Unit {
    override fun invoke(value: String) = store.updateVaultBoxName(value)
}
