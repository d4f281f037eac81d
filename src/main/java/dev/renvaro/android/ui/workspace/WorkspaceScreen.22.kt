package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import dev.renvaro.android.workspace.VaultBoxEditorMode
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.getDisplayName

// Dialogs for releasing Pokémon and for editing or deleting Cloud PC boxes.
@Composable
private fun ReleasePokemonDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    // Nothing is drawn while no release review is pending.
    val review = state.releaseReview ?: return
    val count = review.sources.size
    val preview = review.sources.take(3).joinToString { it.pokemon.getDisplayName() }
    // With five sources the preview names three and extraCount is 2; with three or fewer it is 0,
    // never negative.
    val extraCount = (count - 3).coerceAtLeast(0)
    // Counts sources whose heldItem is above zero, so a value of zero counts as no held item.
    val heldItems = review.sources.count { it.pokemon.heldItem > 0 }

    ModalBackdrop("Pokémon release confirmation required") {
        ElevatedCard(
            modifier = Modifier.padding(16.dp).widthIn(max = 540.dp).fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp)
        ) {
            releasePokemonContent(count, review, heldItems, state, preview, extraCount, store)
        }
    }
}

@Composable
private fun VaultBoxEditorDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    val editor = state.vaultBoxEditor ?: return
    val focusRequester = remember { FocusRequester() }
    // Keyed on mode and box id, so the field regains focus when the editor switches between create
    // and rename or to another box, but not on each recomposition.
    LaunchedEffect(editor.mode, editor.boxId) {
        focusRequester.requestFocus()
    }
    // Every mode other than CREATE gets the rename title.
    val title = if (editor.mode == VaultBoxEditorMode.CREATE) "Create Cloud PC box" else "Rename Cloud PC box"

    ModalBackdrop("$title open") {
        ElevatedCard(
            modifier = Modifier.padding(18.dp).widthIn(max = 480.dp).fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp)
        ) {
            vaultBoxEditorContent(title, editor, store, focusRequester, state)
        }
    }
}

@Composable
private fun DeleteVaultBoxDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    // Nothing is drawn unless a box is marked for deletion.
    val box = state.deleteVaultBox ?: return
    ModalBackdrop("Delete Cloud PC box confirmation") {
        ElevatedCard(
            modifier = Modifier.padding(18.dp).widthIn(max = 480.dp).fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp)
        ) {
            deleteVaultBoxContent(box, state, store)
        }
    }
}
