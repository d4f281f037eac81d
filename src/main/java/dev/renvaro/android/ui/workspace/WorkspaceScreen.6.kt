package dev.renvaro.android.ui.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.focusedSelection

@Composable
private fun WorkspaceOverviewButton(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    enabled: Boolean
) {
    // The overview toggle is disabled while nothing is selected, a carry is active or a modal is
    // open, but stays enabled while the overview is already visible so it can always be closed.
    val overviewVisible = state.overviewVisible
    // The outer enabled flag still gates the button even while the overview is visible, so closing
    // it is only possible when enabled is true.
    val selectable = overviewVisible ||
        (focusedSelection(state) != null && !(state.carry != null || state.modalActive))
    IconButton(
        onClick = store::toggleOverview,
        enabled = enabled && selectable,
    ) {
        // The accessible label flips with the overlay state.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = if (state.overviewVisible) "Close Pok\u00e9mon Overview" else "Open Pok\u00e9mon Overview",
        )
    }
}

@Composable
private fun WorkspaceSyncButton(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The chrome menu is closed on every tap, and this happens before the caller's onClick runs.
    IconButton(
        onClick = {
            store.setChromeMenuOpen(false)
            onClick()
        },
        modifier = Modifier.semantics {
            // The sync button is a polite live region announcing that changes are ready for Sync All.
            liveRegion = LiveRegionMode.Polite
            // This text is constant and does not include how many changes are pending.
            stateDescription = "Changes ready for Sync All"
        },
        enabled = enabled,
    ) {
        // The tint reuses the caught status colour instead of a separate sync colour.
        Icon(
            imageVector = Icons.Default.CloudUpload,
            contentDescription = "Sync pending changes",
            tint = HuntStatusColors.Caught,
        )
    }
}
