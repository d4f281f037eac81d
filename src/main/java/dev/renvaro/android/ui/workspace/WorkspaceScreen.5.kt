package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

@Composable
private fun WorkspaceCancelStagedButton(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    hasStaged: Boolean,
    forceCompact: Boolean,
) {
    // Narrow screens get an icon button instead of a labelled text button.
    val compactWidth = forceCompact ||
        LocalConfiguration.current.screenWidthDp < 600
    // Cancelling is offered only when something is staged and no modal, carried item or bulk
    // selection is in progress, so a cancel cannot cut across another interaction.
    val cancelEnabled = hasStaged && !state.modalActive && state.carry == null && state.bulkSelection == null
    if (compactWidth) {
        val cancelSelection = store::requestCancelPendingBatch
        // Both layouts share the same test tag and store action, so tests and behaviour do not
        // depend on screen width.
        IconButton(
            onClick = cancelSelection,
            modifier = Modifier.testTag("cancel-staged-top-bar"),
            enabled = cancelEnabled,
        ) {
            // An explicit tint overrides the button's disabled content colour, so the dimmed
            // 0.38-alpha colour has to be chosen here from cancelEnabled.
            Icon(
                imageVector = Icons.Default.Cancel,
                contentDescription = "Cancel all staged changes",
                tint = if (cancelEnabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
            )
        }
    } else {
        val cancelPending = store::requestCancelPendingBatch
        TextButton(
            onClick = cancelPending,
            modifier = Modifier.testTag("cancel-staged-top-bar"),
            enabled = cancelEnabled,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) { Text("Cancel staged") }
    }
}

@Composable
private fun WorkspaceMenuButton(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    needsAttention: Boolean,
) {
    Box {
        // The menu is locked while a modal is open or an action is loading. Each click flips the
        // open flag from the current state.
        IconButton(
            enabled = !state.modalActive && !state.actionLoading,
            onClick = { store.setChromeMenuOpen(!state.chromeMenuOpen) },
            modifier = Modifier.semantics {
                // The badge dot has no description of its own, so screen readers learn about it
                // through this state description.
                stateDescription = if (needsAttention) "Menu, updates need attention" else "Menu"
            },
        ) { Icon(Icons.Default.MoreVert, contentDescription = "Workspace menu") }
        if (needsAttention) {
            // The dot turns to the error colour when an error is present, and uses the accent
            // colour otherwise.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(10.dp),
                shape = androidx.compose.foundation.shape.CircleShape,
                color = if (state.error != null) {
                    MaterialTheme.colorScheme.error
                } else {
                    RenvaRoPalette.canvasAccent
                },
            ) {}
        }
    }
}

@Composable
private fun WorkspaceStatusLine(message: String, assertive: Boolean, modifier: Modifier = Modifier) {
    Text(
        text = message,
        modifier = modifier.semantics {
            // Assertive announcements interrupt current speech. Polite ones wait until it ends.
            liveRegion = if (assertive) LiveRegionMode.Assertive else LiveRegionMode.Polite
            stateDescription = message
        },
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
    )
}
