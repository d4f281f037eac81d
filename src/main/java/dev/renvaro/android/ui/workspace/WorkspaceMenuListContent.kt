/*
 * Builds the scrollable workspace menu as a LazyColumn that stacks a header, optional sections and
 * fixed navigation entries in a set order. Each entry is a small wrapper built from the shared
 * store, its own callback, controlsEnabled and the selectedTarget state, which every entry reads
 * to decide its highlight. Which optional sections appear depends on pendingBatch, message and
 * state.presentationActive at composition time.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.PcPendingBatch
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

internal class WorkspaceMenuListContent(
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
        // Items carry no keys, so their identity is positional: when an optional section appears
        // or disappears, every entry below it shifts index.
        LazyColumn(state = menuListState, contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item { MyPcMenuHeaderItem(store, selectedTarget)(this) }
            // With a staged batch, the review-and-sync and cancel entries come first, followed by
            // a divider; when pendingBatch is null, all three items are skipped.
            if (pendingBatch != null) { item { ReviewSyncAllItem(pendingBatch, store, onSync, controlsEnabled, selectedTarget) }; item { CancelStagedItem(store, controlsEnabled, selectedTarget) }; item { HorizontalDivider() } }
            if (message != null) { item { MessageItem(state, store, message, selectedTarget) }; item { HorizontalDivider() } }
            // The swap-screens entry is offered only while a presentation is active.
            if (state.presentationActive) { item { SwapScreensItem(store, controlsEnabled, selectedTarget) } }
            item { RefreshPcItem(store, controlsEnabled, selectedTarget) }
            item { WorkspaceMenuNationalDexItem(store, onNationalDex, controlsEnabled, selectedTarget).run { Content() } }
            item { WorkspaceMenuEventsItem(store, onEvents, controlsEnabled, selectedTarget).run { Content() } }
            item { WorkspaceMenuGuidesItem(store, onGuide, controlsEnabled, selectedTarget).run { Content() } }
            item { ManageSavesEntryItem(store, onManageSaves, controlsEnabled, selectedTarget)(this) }
            item { BackupsEntryItem(store, onBackups, controlsEnabled, selectedTarget)(this) }
            item { SettingsEntryItem(store, onSettings, controlsEnabled, selectedTarget)(this) }
        }
    }
}
