package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

@Composable
fun WorkspaceDialogs(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    visiblePanes: Set<WorkspacePane>,
) {
    // Only one dialog is shown at a time: the first non-null field in this order wins, so an
    // editor open at the same moment as a pending move hides the move confirmation until it
    // closes. When nothing is pending, no dialog is drawn.
    when {
        state.vaultBoxEditor != null -> VaultBoxEditorDialog(state, store)
        state.deleteVaultBox != null -> DeleteVaultBoxDialog(state, store)
        state.pendingBatchCancellation != null -> CancelStagedChangesDialog(state, store)
        state.releaseReview != null -> ReleasePokemonDialog(state, store)
        state.relearn != null -> RelearnDialog(state, store)
        state.evolution != null -> EvolutionDialog(state, store)
        // Only the move confirmation needs the visible panes.
        state.pendingMove != null -> MoveConfirmationDialog(state, store, visiblePanes)
    }
}

@Composable
private fun CancelStagedChangesDialog(
    state: WorkspaceUiState,
    store: WorkspaceStore,
) {
    // The when-branch already checked this field, but reading it into a local gives a non-null
    // value for the content call.
    val review = state.pendingBatchCancellation ?: return
    ModalBackdrop("Cancel staged changes confirmation required") {
        // widthIn comes before fillMaxWidth, so the card fills narrow screens but never grows past
        // 540dp on wide ones.
        ElevatedCard(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 540.dp)
                .fillMaxWidth()
                .testTag("cancel-staged-dialog"),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp),
        ) {
            CancelStagedChangesDialogContent(
                review = review,
                state = state,
                store = store,
            )
        }
    }
}

@Composable
private fun PresentationStatus(message: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .semantics {
                // A polite live region lets screen readers announce a changed message without
                // interrupting speech already in progress.
                liveRegion = LiveRegionMode.Polite
                stateDescription = message
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The empty circle is decorative and has no content or semantics of its own.
        Surface(
            modifier = Modifier.size(76.dp),
            shape = CircleShape,
            color = MaterialTheme.renvaRoColors.cloudContainer,
        ) {}
        Spacer(Modifier.height(18.dp))
        Text(
            "RenvaRo companion display",
            color = RenvaRoPalette.canvasText,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            message,
            modifier = Modifier.widthIn(max = 520.dp),
            color = RenvaRoPalette.canvasMuted,
            textAlign = TextAlign.Center,
        )
    }
}
