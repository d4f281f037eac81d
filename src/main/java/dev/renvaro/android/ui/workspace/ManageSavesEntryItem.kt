/*
 * Draws the Game Saves row of the workspace menu as a lazy-list item, shown as selected while the
 * shared target equals SAVES. A click closes the chrome menu through the store and then calls the
 * supplied callback.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore

internal class ManageSavesEntryItem(
    private val store: WorkspaceStore,
    private val onManageSaves: () -> Unit,
    private val controlsEnabled: Boolean,
    private val selectedTarget: MutableState<WorkspaceMenuTarget>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the state here makes the entry recompose whenever the menu target changes.
        val selected = selectedTarget.value == WorkspaceMenuTarget.SAVES
        // Close the menu, then run the action
        val onClick = remember(store, onManageSaves) {
            {
                // The lambda is remembered against store and onManageSaves, so it is rebuilt only
                // when one of them changes.
                store.setChromeMenuOpen(false)
                onManageSaves()
            }
        }
        WorkspaceMenuEntry(
            "Game Saves",
            { Icon(Icons.Filled.Save, contentDescription = null) },
            onClick,
            enabled = controlsEnabled,
            selected = selected,
        )
    }
}
