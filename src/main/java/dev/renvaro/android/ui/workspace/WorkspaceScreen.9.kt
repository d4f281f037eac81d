package dev.renvaro.android.ui.workspace

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.VideogameAsset
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

// The single-pane workspace layout and its touch hint. Other parts of this file hold the remaining members.
// Used here, declared in other parts:
//   @Composable private fun PaneChoice(text: String, icon: @Composable () -> Unit, selected: Boolean, onClick: () -> Unit, modifier: Modifier)
//   @Composable fun WorkspacePaneContent(pane: WorkspacePane, state: WorkspaceUiState, store: WorkspaceStore, onManageSaves: () -> Unit, modifier: Modifier, compact: Boolean)
//   @Composable private fun CarryPortal(source: CarrySource, onSwap: () -> Unit, onCancel: () -> Unit)

@Composable
fun SinglePaneWorkspace(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onManageSaves: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both choices take weight 1f, so they split the row evenly. The highlight comes only
            // from activePane, so tapping a choice changes the highlight after showPane updates
            // the state.
            PaneChoice(
                text = "Cloud PC",
                icon = { Icon(Icons.Outlined.Cloud, contentDescription = null) },
                selected = state.activePane == WorkspacePane.CLOUD,
                onClick = { store.showPane(WorkspacePane.CLOUD) },
                modifier = Modifier.weight(1f),
            )
            PaneChoice(
                text = "Game boxes",
                icon = { Icon(Icons.Outlined.VideogameAsset, contentDescription = null) },
                selected = state.activePane == WorkspacePane.GAME,
                onClick = { store.showPane(WorkspacePane.GAME) },
                modifier = Modifier.weight(1f),
            )
        }
        WorkspaceTouchHint()
        // The portal shows only while a carry is pending. Its swap action calls swapPaneOrDisplays
        // and its cancel action clears the carry.
        state.carry?.let { carry ->
            CarryPortal(carry, store::swapPaneOrDisplays, store::clearCarry)
        }

        // The pane fills whatever height is left after the choice row, hint and carry portal.
        // Content is keyed on activePane, so a swap animates only when the pane actually changes.
        // Entering Cloud on a 400 px width starts at +200 px while the game pane leaves toward
        // -200 px; entering games mirrors this. Clipping keeps the half-width slide inside the
        // pane's bounds.
        AnimatedContent(
            targetState = state.activePane,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                // Cloud slides in from one side, games from the other
                val sign = if (targetState == WorkspacePane.CLOUD) 1 else -1
                (slideInHorizontally { width -> sign * width / 2 } + fadeIn()) togetherWith
                    (slideOutHorizontally { width -> -sign * width / 2 } + fadeOut()) using
                    SizeTransform(clip = true)
            },
            label = "Cloud and game pane swap",
        ) { pane ->
            WorkspacePaneContent(pane, state, store, onManageSaves, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun WorkspaceTouchHint() {
    // The container colour at 0.7 alpha lets the background show through the hint.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.renvaRoColors.cloudContainer.copy(alpha = 0.7f),
        contentColor = MaterialTheme.renvaRoColors.onCloudContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it carries the hint.
            Icon(Icons.Outlined.TouchApp, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(
                "Tap the quick take or place button on a file card to move it to this screen.",
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
