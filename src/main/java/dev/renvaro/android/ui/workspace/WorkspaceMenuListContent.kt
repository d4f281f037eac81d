package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.PcPendingBatch
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

/**
 * Builds the menu in a fixed top-to-bottom order; every row receives the same selectedTarget
 * state.
 */
private class WorkspaceMenuListContent(
    private val menuListState: LazyListState,
    private val store: WorkspaceStore,
    private val pendingBatch: PcPendingBatch?,
    private val onSync: () -> Unit,
    private val controlsEnabled: Boolean,
    private val message: String?,
    private val state: WorkspaceUiState,
    private val onNationalDex: () -> Unit,
    private val onEvents: () -> Unit,
    private val onGuide: () -> Unit,
    private val onManageSaves: () -> Unit,
    private val onBackups: () -> Unit,
    private val onSettings: () -> Unit,
    private val selectedTarget: MutableState<WorkspaceMenuTarget>,
) {
    @Composable
    fun Content() {
        // Items carry no keys, so showing or hiding a conditional block shifts the index of every
        // later item tracked by menuListState.
        LazyColumn(state = menuListState, contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item { WorkspaceMenuItem1(store, selectedTarget) }
            // The two sync rows and their divider appear together, only while a batch is pending.
            if (pendingBatch != null) { item { WorkspaceMenuItem2(pendingBatch, store, onSync, controlsEnabled, selectedTarget) }; item { WorkspaceMenuItem3(store, controlsEnabled, selectedTarget) }; item { WorkspaceMenuDivider() } }
            // A non-null message adds its row plus a divider; null adds nothing.
            if (message != null) { item { WorkspaceMenuItem4(state, store, message, selectedTarget) }; item { WorkspaceMenuDivider() } }
            // Shown only while presentation is active, with no divider after it.
            if (state.presentationActive) { item { WorkspaceMenuItem5(store, controlsEnabled, selectedTarget) } }
            item { WorkspaceMenuItem6(store, controlsEnabled, selectedTarget) }
            item { WorkspaceMenuNationalDexItem(store, onNationalDex, controlsEnabled, selectedTarget).run { Content() } }
            item { WorkspaceMenuEventsItem(store, onEvents, controlsEnabled, selectedTarget).run { Content() } }
            item { WorkspaceMenuGuidesItem(store, onGuide, controlsEnabled, selectedTarget).run { Content() } }
            item { WorkspaceMenuItem10(store, onManageSaves, controlsEnabled, selectedTarget) }
            item { WorkspaceMenuItem11(store, onBackups, controlsEnabled, selectedTarget) }
            item { WorkspaceMenuItem12(store, onSettings, controlsEnabled, selectedTarget) }
        }
    }
}
