/*
 * Renders the Review & Sync All row for a pending batch, showing the batch's description under the
 * title. When the row's close action runs, it passes the caller's onSync callback into
 * store.closeThen.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.network.PcPendingBatch
import dev.renvaro.android.workspace.WorkspaceStore

@Composable
internal fun LazyItemScope.ReviewSyncAllItem(
    pendingBatch: PcPendingBatch,
    store: WorkspaceStore,
    onSync: () -> Unit,
    controlsEnabled: Boolean,
    selectedTarget: MutableState<WorkspaceMenuTarget>,
) {
    val description = pendingBatch.description
    val isSelected = selectedTarget.value == WorkspaceMenuTarget.SYNC
    WorkspaceMenuEntry(
        title = "Review & Sync All",
        icon = { Icon(Icons.Default.CloudUpload, contentDescription = null) },
        closeAction = remember(store, onSync) { { store.closeThen(onSync) } },
        enabled = controlsEnabled,
        selected = isSelected,
        description = description,
    )
}
