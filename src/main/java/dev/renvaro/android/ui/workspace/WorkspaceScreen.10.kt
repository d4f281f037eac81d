package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.ui.theme.getRenvaRoColors
import dev.renvaro.android.workspace.PokemonSelection
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

@Composable
private fun PaneChoice(
    text: String,
    icon: @Composable () -> Unit,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built once and passed to both button styles, so the 48 dp minimum touch height and the tab
    // semantics stay the same whichever style is shown.
    val interactionModifier = modifier
        .heightIn(min = 48.dp)
        .semantics {
            this.selected = selected
            role = Role.Tab
            // Spells out the selection state for screen readers in addition to the selected flag.
            stateDescription = if (selected) "Selected" else "Not selected"
        }
    if (selected) {
        FilledTonalButton(
            onClick = onClick,
            modifier = interactionModifier,
        ) {
            icon()
            Spacer(Modifier.width(8.dp))
            Text(text)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = interactionModifier,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = RenvaRoPalette.panel,
                contentColor = RenvaRoPalette.text,
            ),
            border = BorderStroke(1.dp, RenvaRoPalette.line),
        ) {
            icon()
            Spacer(Modifier.width(8.dp))
            Text(text)
        }
    }
}

@Composable
private fun WorkspacePaneContent(
    pane: WorkspacePane,
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onManageSaves: () -> Unit,
    modifier: Modifier = Modifier,
    fitEntireBox: Boolean = false,
) {
    // Shadow is turned off, so the glass surface is set apart only by its tonal elevation and
    // border.
    Surface(
        modifier = modifier,
        color = getRenvaRoColors(MaterialTheme).glassSurface,
        shape = MaterialTheme.shapes.large,
        tonalElevation = 4.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, getRenvaRoColors(MaterialTheme).glassBorder),
    ) {
        WorkspacePaneBody(
            pane = pane,
            state = state,
            store = store,
            onManageSaves = onManageSaves,
            fitEntireBox = fitEntireBox,
        )
    }
}

@Composable
private fun WorkspacePaneBody(
    pane: WorkspacePane,
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onManageSaves: () -> Unit,
    fitEntireBox: Boolean = false,
) {
    // Covers every WorkspacePane value, so a new pane will not compile until it is handled here.
    when (pane) {
        WorkspacePane.GAME -> GamePane(state, store, onManageSaves, fitEntireBox)
        // The cloud pane takes no save-management callback; only the game pane can open it.
        WorkspacePane.CLOUD -> CloudPane(state, store, fitEntireBox)
    }
}

// Cloud selections are named after their vault box, game selections after the game and 1-based box number.
private fun selectionLocation(state: WorkspaceUiState, selection: PokemonSelection?): String? =
    when (selection) {
        is PokemonSelection.Cloud -> state.orderedVaultBoxes
            .firstOrNull { box -> box.id == selection.entry.boxId }
            ?.name
            ?: "Cloud PC"
        is PokemonSelection.Game -> "${selection.gameName} · Box ${selection.source.box + 1}"
        // No selection gives no location at all, unlike a cloud entry whose box is not found,
        // which falls back to "Cloud PC".
        null -> null
    }
