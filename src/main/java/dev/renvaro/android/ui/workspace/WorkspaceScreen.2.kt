package dev.renvaro.android.ui.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.renvaRoGradients
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

// Hosts the top bar and the overview-aware content; the top bar is hidden in compact
// landscape while the overview replaces the visible pane.
@Composable
private fun WorkspaceChrome(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onManageSaves: () -> Unit,
    onCancel: () -> Unit,
    onCopy: () -> Unit,
    onRefresh: () -> Unit,
    onExport: () -> Unit,
    onImport: () -> Unit,
    onSync: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // Any loading, refresh, mutation or block disables the top-bar controls.
    val controlsEnabled = !state.loading && !state.refreshing &&
        !state.mutating && !state.interactionBlocked && !state.actionLoading
    // System back is routed to the store whenever any overlay, carry, selection or in-flight work
    // is active. Only when all of these are clear does back fall through to the default handling.
    BackHandler(enabled = state.modalActive || state.overviewVisible || state.carry != null ||
        state.bulkSelection != null || state.interactionBlocked || state.loading ||
        state.refreshing || state.mutating || state.actionLoading) { store.controllerBack() }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.renvaRoGradients.background),
    ) {
        // The dp sizes are truncated to whole numbers before the layout check.
        val compact = useCompactLandscapeChrome(
            widthDp = maxWidth.value.toInt(),
            heightDp = maxHeight.value.toInt(),
            presentationActive = state.presentationActive,
        )
        // In presentation mode the chrome checks the primary pane, so the top bar hides only when
        // the overview covers it, meaning the cursor sits elsewhere.
        val pane = if (state.presentationActive) state.primaryPane else state.activePane
        val overviewReplacesPane = state.overviewReplacesPane(pane)
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // The top bar is dropped only when both conditions hold. Wider layouts keep it even
            // while the overview is showing.
            if (!compact || !overviewReplacesPane) {
                WorkspaceTopBar(state, store, controlsEnabled, onSync, compact, onOpenMenu, onOpenHelp)
            }
            Box(Modifier.fillMaxSize()) {
                BoxWithConstraints(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = if (compact) 6.dp else 12.dp, vertical = if (compact) 4.dp else 8.dp),
                ) {
                    WorkspaceChromeContent(
                        state = state,
                        overviewReplacesPane = overviewReplacesPane,
                        store = store,
                        compact = compact,
                        onManageSaves = onManageSaves,
                    )
                }
            }
        }
    }
}

// In presentation mode the overview takes over every pane except the one holding the cursor;
// otherwise it takes over the active pane.
fun WorkspaceUiState.overviewReplacesPane(pane: WorkspacePane): Boolean =
    overviewVisible && if (presentationActive) pane != cursor.pane else pane == activePane
