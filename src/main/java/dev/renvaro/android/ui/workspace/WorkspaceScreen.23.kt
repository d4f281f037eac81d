package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

// Full-screen scrim that swallows input behind a dialog and announces it to accessibility services.
@Composable
private fun ModalBackdrop(blockedAction: String, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxSize()
                .consumePointerInput()
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.62f))
                .semantics {
                    // Assertive, so the blocked action is announced at once instead of queued.
                    liveRegion = LiveRegionMode.Assertive
                    stateDescription = blockedAction
                },
        )
        // Emitted after the scrim so the dialog draws above it and still receives input.
        content()
    }
}

@Composable
private fun RelearnDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    val review = state.relearn ?: return
    val listState = rememberLazyListState()
    // Keyed on the cursor, so each move restarts the effect and cancels any scroll still animating
    // toward the previous index.
    LaunchedEffect(review.cursorIndex) {
        // Scroll only when the cursor points at an option: with 4 options, an index of 4 or more
        // leaves the list where it is.
        if (review.cursorIndex < review.options.size) listState.animateScrollToItem(review.cursorIndex)
    }
    ModalBackdrop("Move Relearner open") {
        // Height is 95% of the space left after padding, capped at 700dp: an 800dp window leaves
        // 776dp, and 737dp is capped to 700dp.
        ElevatedCard(
            Modifier.padding(12.dp).widthIn(max = 620.dp).fillMaxWidth().fillMaxHeight(0.95f).heightIn(max = 700.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            RelearnDialogContent(listState, review, store)
        }
    }
}

@Composable
private fun EvolutionDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    val evolution = state.evolution ?: return
    ModalBackdrop("Evolution confirmation required") {
        ElevatedCard(
            Modifier
                .padding(16.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            EvolutionDialogContent(evolution, store)
        }
    }
}
