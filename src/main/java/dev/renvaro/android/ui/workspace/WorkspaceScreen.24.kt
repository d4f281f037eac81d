package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.renvaro.android.workspace.DropTarget
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

// Shown only while a move is pending and the pane it targets is currently visible.
@Composable
private fun MoveConfirmationDialog(state: WorkspaceUiState, store: WorkspaceStore, visiblePanes: Set<WorkspacePane>) {
    val move = state.pendingMove ?: return
    // Every target other than DropTarget.Cloud maps to the GAME pane, so new target kinds fall
    // under GAME.
    val pane = if (move.target is DropTarget.Cloud) WorkspacePane.CLOUD else WorkspacePane.GAME
    if (pane !in visiblePanes) return
    // These are the same five flags that show BusyOverlay, so confirming is disabled whenever the
    // overlay is up.
    val canConfirm = !state.loading && !state.refreshing && !state.mutating &&
        !state.interactionBlocked && !state.actionLoading
    ModalBackdrop("Transfer confirmation required") {
        ElevatedCard(
            Modifier.padding(18.dp).widthIn(max = 480.dp).fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Verified backup first", style = MaterialTheme.typography.titleLarge)
                Text(
                    "RenvaRo creates an independent, relaunch-safe snapshot of the exact save file being changed.",
                )
                ContributionDestination(move.target)
                ContributionPokemonCard(move.pokemon)
                if (state.manifestRefreshCompleted) {
                    Text("Cloud backup coverage has been refreshed.", color = MaterialTheme.colorScheme.primary)
                }
                state.activeBackupWarning?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = { store.confirmPendingMove() },
                    enabled = canConfirm,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Create verified save backup and move") }
                OutlinedButton(
                    onClick = { store.refresh() },
                    enabled = !state.loading && !state.refreshing && !state.mutating,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Refresh cloud protection") }
                TextButton(
                    onClick = { store.cancelPendingMove() },
                    enabled = !state.mutating,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Cancel") }
            }
        }
    }
}

@Composable
internal fun BusyOverlay(state: WorkspaceUiState) {
    // The overlay appears if any busy flag is set and disappears only when all are clear.
    if (!(state.loading || state.refreshing || state.mutating || state.interactionBlocked || state.actionLoading)) return
    Surface(
        Modifier.fillMaxSize().consumePointerInput().semantics {
            // Assertive makes accessibility services announce state changes immediately,
            // interrupting current speech.
            liveRegion = LiveRegionMode.Assertive
            // The order sets priority when several flags are true: blocked, then action check,
            // then mutating, then refreshing, then loading. It must match the visible text below
            // so the spoken and shown states agree.
            stateDescription = when {
                state.interactionBlocked -> "Workspace controls unavailable"
                state.actionLoading -> "Checking Pokémon action"
                state.mutating -> "Staging verified move"
                state.refreshing -> "Refreshing My PC"
                else -> "Loading My PC"
            }
        },
        color = MaterialTheme.colorScheme.scrim.copy(alpha = .56f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (state.interactionBlocked) {
                    // The icon has no content description because the text beneath it already
                    // states the blocked state.
                    Icon(
                        Icons.Default.Lock,
                        null,
                        Modifier.size(34.dp),
                        tint = Color.White,
                    )
                } else {
                    CircularProgressIndicator()
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    when {
                        state.interactionBlocked -> "Workspace controls are temporarily unavailable"
                        state.actionLoading -> "Checking Pokémon…"
                        state.mutating -> "Staging verified move…"
                        state.refreshing -> "Refreshing My PC…"
                        else -> "Loading My PC…"
                    },
                    color = Color.White,
                )
            }
        }
    }
}

fun Modifier.pcPokemonTouch(onClick: () -> Unit, onLongClick: () -> Unit): Modifier =
    pointerInput(onClick, onLongClick) {
        detectTapGestures(onTap = { onClick() }, onLongPress = { onLongClick() })
    }
