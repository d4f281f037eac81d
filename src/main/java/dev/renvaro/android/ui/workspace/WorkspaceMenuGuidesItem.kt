/*
 * Renders the Guides row of the workspace menu as a WorkspaceMenuEntry, marked selected when the
 * shared selectedTarget state holds GUIDE.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore

internal class WorkspaceMenuGuidesItem(
    private val store: WorkspaceStore,
    private val onGuide: () -> Unit,
    private val controlsEnabled: Boolean,
    private val selectedTarget: MutableState<WorkspaceMenuTarget>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val isSelected = selectedTarget.value == WorkspaceMenuTarget.GUIDE
        // The action lambda is remembered per store and onGuide, so recomposition reuses the same
        // instance; it calls store.closeThen with onGuide.
        WorkspaceMenuEntry("Guides", {}, remember(store, onGuide) { { store.closeThen(onGuide) } }, enabled = controlsEnabled, selected = isSelected)
    }
}
