/*
 * Provides the Swap Thor screens menu row, whose close action passes the store's
 * swapPaneOrDisplays reference to closeThen. The row is enabled by controlsEnabled and selected
 * when the shared target is SWAP.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore

@Composable
internal fun LazyItemScope.SwapScreensItem(
    store: WorkspaceStore,
    controlsEnabled: Boolean,
    selectedTarget: MutableState<WorkspaceMenuTarget>,
) {
    val isSelected = selectedTarget.value == WorkspaceMenuTarget.SWAP
    WorkspaceMenuEntry(
        title = "Swap Thor screens",
        icon = { Icon(Icons.Default.SwapVert, contentDescription = null) },
        closeAction = remember(store) { { store.closeThen(store::swapPaneOrDisplays) } },
        enabled = controlsEnabled,
        selected = isSelected,
    )
}
