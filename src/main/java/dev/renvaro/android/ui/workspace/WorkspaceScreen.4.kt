package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

@Composable
fun WorkspaceTopBar(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    controlsEnabled: Boolean,
    onSync: () -> Unit,
    compact: Boolean,
    onOpenMenu: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    val workspace = state.workspace
    // With no workspace loaded, pendingBatch is null, so the Cancel and Sync buttons and the
    // "Changes ready" wording all stay hidden.
    val pendingBatch = workspace?.pendingBatch
    // Errors take precedence over staged-change and plain notices.
    val statusLine = when {
        state.error != null -> "Action needed" + " \u00b7 " + (state.error)
        pendingBatch != null && state.notice != null -> "Changes ready" + " \u00b7 " + (state.notice)
        pendingBatch != null -> "Changes ready for Sync All"
        else -> state.notice
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Cancel and Sync actions are only offered while a batch is staged.
        RenvaRoDestinationBar(
            titleOverride = "My PC",
            navigation = AppBarNavigation.MENU,
            onOpenMenu = onOpenMenu,
            onOpenHelp = onOpenHelp,
        ) {
            if (pendingBatch != null) {
                WorkspaceCancelStagedButton(
                    state = state,
                    store = store,
                    controlsEnabled = controlsEnabled,
                    compact = compact,
                )
            }
            // Overview is always shown. The order of the calls keeps it between Cancel and Sync
            // whenever a batch is staged.
            WorkspaceOverviewButton(state = state, store = store, controlsEnabled = controlsEnabled)
            if (pendingBatch != null) {
                WorkspaceSyncButton(state = state, store = store, controlsEnabled = controlsEnabled, onSync = onSync)
            }
        }
        // The else branch passes state.notice through, so with no error, batch or notice the
        // status strip is left out entirely.
        if (statusLine != null) {
            // The error palette is keyed to state.error, the same test as the first branch of
            // statusLine and as isError below. This keeps the colours and the text in agreement.
            val errorContainer = state.error != null
            val statusContainerColor = if (errorContainer) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            }
            val statusContentColor = if (errorContainer) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                MaterialTheme.colorScheme.onSecondaryContainer
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = statusContainerColor,
                contentColor = statusContentColor,
            ) {
                WorkspaceStatusLine(
                    text = statusLine,
                    isError = state.error != null,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }
        }
    }
}
