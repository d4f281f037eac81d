/*
 * Renders the National Pokédex row of the workspace menu as a WorkspaceMenuEntry, marked selected
 * when the shared selectedTarget state holds NATIONAL_DEX.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore

internal class WorkspaceMenuNationalDexItem(
    private val store: WorkspaceStore,
    private val onNationalDex: () -> Unit,
    private val controlsEnabled: Boolean,
    private val selectedTarget: MutableState<WorkspaceMenuTarget>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val isSelected = selectedTarget.value == WorkspaceMenuTarget.NATIONAL_DEX
        // The action lambda is remembered per store and onNationalDex, so recomposition reuses the
        // same instance; it calls store.closeThen with onNationalDex.
        WorkspaceMenuEntry("National Pokédex", {}, remember(store, onNationalDex) { { store.closeThen(onNationalDex) } }, enabled = controlsEnabled, selected = isSelected)
    }
}
