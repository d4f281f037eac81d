/*
 * Builds the Refresh My PC menu row, which routes store.refresh(false) through store.closeThen and
 * highlights itself when the shared target is REFRESH.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore

@Composable
internal fun LazyItemScope.RefreshPcItem(
    store: WorkspaceStore,
    controlsEnabled: Boolean,
    selectedTarget: MutableState<WorkspaceMenuTarget>,
) {
    val isSelected = selectedTarget.value == WorkspaceMenuTarget.REFRESH
    WorkspaceMenuEntry(
        title = "Refresh My PC",
        icon = { Icon(Icons.Default.Refresh, contentDescription = null) },
        closeAction = remember(store) { { store.closeThen { store.refresh(false) } } },
        enabled = controlsEnabled,
        selected = isSelected,
    )
}
