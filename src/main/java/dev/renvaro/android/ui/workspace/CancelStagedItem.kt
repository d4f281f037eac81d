/*
 * Renders one workspace menu row that asks the store to cancel the staged batch. The row is shown
 * as selected when the shared menu target equals CANCEL_STAGED, and it is enabled only by the
 * caller's controlsEnabled flag.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore

@Composable
internal fun LazyItemScope.CancelStagedItem(
    store: WorkspaceStore,
    controlsEnabled: Boolean,
    selectedTarget: MutableState<WorkspaceMenuTarget>,
) {
    // Reading the shared state's value here makes this row recompose whenever the selection moves
    // to or from it.
    val isSelected = selectedTarget.value == WorkspaceMenuTarget.CANCEL_STAGED
    WorkspaceMenuEntry(
        title = "Cancel staged changes",
        icon = { Icon(Icons.Default.Cancel, contentDescription = null) },
        closeAction = remember(store) { { store.closeThen(store::requestCancelPendingBatch) } },
        enabled = controlsEnabled,
        selected = isSelected,
    )
}
