package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.bulkSelections

@Composable
private fun BulkSelectionControls(state: WorkspaceUiState, store: WorkspaceStore, pane: WorkspacePane) {
    // True only when the current bulk selection belongs to this pane. A selection in another pane
    // leaves this pane showing its start button, which stays disabled.
    val activeBulk = state.bulkSelection?.pane == pane
    // Other panes report zero rather than the size of a selection they do not own.
    val bulkCount = if (activeBulk) state.bulkSelections().size else 0
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (activeBulk) {
            FilledTonalButton(
                onClick = store::openBulkActions,
                // Actions can only be opened when something is selected and no action is already chosen
                enabled = bulkCount > 0 && state.bulkSelection?.selectedActionIndex == null,
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .testTag("bulk-actions-$pane"),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
            ) {
                Icon(Icons.Default.CheckCircle, null, Modifier.size(17.dp))
                Spacer(Modifier.width(4.dp))
                // An empty selection still reads "0 selected", and the actions button is disabled
                // at zero.
                Text(if (bulkCount == 1) "1 selected" else "$bulkCount selected", maxLines = 1)
            }
            // Cancel has no enabled condition, so it stays available even after an action has been
            // chosen.
            IconButton(
                onClick = store::clearBulkSelection,
                modifier = Modifier.testTag("bulk-cancel-$pane")
            ) { WorkspaceButtonIcon(WorkspaceButtonSymbol.Cancel) }
        } else {
            // Only one pane can be in bulk mode at a time. Starting is also blocked while a modal,
            // a carry or an interaction block is active.
            IconButton(
                onClick = { store.startBulkSelection(pane) },
                enabled = state.bulkSelection == null &&
                    !state.modalActive &&
                    state.carry == null &&
                    !state.interactionBlocked,
                modifier = Modifier.testTag("bulk-start-$pane")
            ) { WorkspaceButtonIcon(WorkspaceButtonSymbol.Start) }
        }
    }
}
