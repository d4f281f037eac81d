/*
 * Shows a full-screen dialog listing guide games, where choosing a row passes that game's id to
 * onSelect and both the Close button and a dialog dismiss request call onDismiss. The row whose id
 * equals selectedGameId is tinted and carries selectedFocus. That requester is attached only while
 * that row is composed, so a focus request has nothing to reach when no game matches or the row
 * has not been composed yet. Each row tracks its own focus to draw a highlighted border. The list
 * forms one focus group, and the Close button blocks sideways and downward moves, so controller
 * focus can only leave it upward.
 */
package dev.renvaro.android.ui.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.renvaro.android.network.GuideGameSummary
import dev.renvaro.android.ui.controllerFocusRing
import dev.renvaro.android.ui.workspace.GameArtworkImage

/**
 * Controller/phone picker for switching guide games.
 */
@Composable
internal fun GuideGamePickerOverlay(
    games: List<GuideGameSummary>,
    selectedGameId: String?,
    controllerEnabled: Boolean,
    selectedFocus: FocusRequester,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered outside the Dialog content, so the list's scroll position is held by the
    // overlay's own composition.
    val listState = rememberLazyListState()
    // Turning off usePlatformDefaultWidth lets the Surface below fill the whole screen instead of
    // the platform's narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Choose a guide", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                HorizontalDivider()
                // weight(1f) gives the list only the height left between the title and the Close
                // button, so the button stays on screen however many games there are.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().focusGroup(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying by id keeps each row's remembered focused flag with its game when the
                    // list reorders; ids must be unique, because LazyColumn rejects duplicate
                    // keys.
                    items(games, key = { it.id }) { game ->
                        var focused by remember { mutableStateOf(false) }
                        // Selection and focus are styled separately: the selected game gets a 16%
                        // primary fill, and the focused row gets a primary border instead of a 45%
                        // outline. A focused row that is not selected shows only the border.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (game.id == selectedGameId) Modifier.focusRequester(selectedFocus) else Modifier)
                                .onFocusChanged { focused = it.isFocused },
                            shape = MaterialTheme.shapes.small,
                            color = if (game.id == selectedGameId) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surface,
                            border = BorderStroke(
                                1.dp,
                                if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
                            ),
                            onClick = { onSelect(game.id) },
                        ) {
                            Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                GameArtworkImage(game.gameCode, game.name, Modifier.size(42.dp))
                                Spacer(Modifier.width(10.dp))
                                Text(game.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
                // With left, right and down cancelled, the only way focus can leave Close is
                // upward into the list.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End).focusProperties {
                        left = FocusRequester.Cancel
                        right = FocusRequester.Cancel
                        down = FocusRequester.Cancel
                    }.controllerFocusRing(
                        MaterialTheme.shapes.small,
                        controllerEnabled,
                    ),
                ) { Text("Close") }
            }
        }
    }
}
