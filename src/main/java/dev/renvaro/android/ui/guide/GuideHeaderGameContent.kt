/*
 * Draws the guide screen's top bar. The title is an outlined button that opens the game picker and
 * shows the current game's artwork and name, or a "Choose game" prompt when no game is set. The
 * single action is a refresh button that calls onReload and carries selectedFocus, so the caller
 * can move focus onto it.
 */
package dev.renvaro.android.ui.guide

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import dev.renvaro.android.guide.GuideUiState
import dev.renvaro.android.ui.controllerFocusRing
import dev.renvaro.android.ui.workspace.GameArtworkImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GuideHeader(
    state: GuideUiState,
    selectedFocus: FocusRequester,
    isController: Boolean,
    onOpenPicker: () -> Unit,
    onReload: () -> Unit,
) {
    TopAppBar(
        title = {
            OutlinedButton(onClick = onOpenPicker) {
                // Reading state.game once into a local lets the null check smart-cast it for the
                // artwork and name calls.
                val game = state.game
                if (game != null) {
                    GameArtworkImage(game.gameCode, game.name, Modifier.size(34.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(game.name, maxLines = 1)
                } else Text("Choose game")
                Spacer(Modifier.width(4.dp))
                // The chevron has no content description because it is decorative, and the
                // button's text already says what it does.
                Icon(Icons.Default.ExpandMore, null)
            }
        },
        actions = {
            IconButton(
                onClick = onReload,
                enabled = !state.loading,
                modifier = Modifier.focusRequester(selectedFocus).controllerFocusRing(MaterialTheme.shapes.small, isController),
            ) {
                // While loading, a spinner replaces the refresh icon, and the button is also
                // disabled, so no second reload can start until loading clears.
                if (state.loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                else Icon(Icons.Default.Refresh, "Refresh Guides")
            }
        },
    )
}
