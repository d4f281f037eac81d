/*
 * Draws a vertical list of games from the event UI state and lets the user pick one. It shows a
 * header and then either a prompt when there are no games or a lazy list with one row per game.
 * The state's selected game id sets the starting scroll position and marks which row is
 * highlighted. Clicking a row passes that game's id to the store.
 */
package dev.renvaro.android.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.PcGame

@Composable
internal fun EventGameRail(
    state: EventUiState,
    controllerNavigationActive: Boolean,
    controllerFocused: Boolean,
    store: EventStore
) {
    Column(Modifier.fillMaxSize().padding(7.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 1.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Games", fontWeight = FontWeight.Bold)
        }
        if (state.games.isEmpty()) {
            EmptyEvents("Link and sync a game save first.", Modifier.fillMaxSize())
        } else {
            // If no game matches the selected id, indexOfFirst returns -1, which becomes 0. For
            // example, with games [a, b, c], selecting b gives 1, while a stale id scrolls to the
            // top.
            val targetIndex = state.games.indexOfFirst { it.id == state.selectedGameId }.coerceAtLeast(0)
            // The index here is only read on the first composition, so later selection changes
            // rely on the effect below.
            val listState = rememberLazyListState(targetIndex)
            // Keep the selected game in view when the selection changes
            LaunchedEffect(targetIndex) { listState.scrollToItem(targetIndex) }
            LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Game ids serve as item keys, so they must be unique. The selected row appears
                // focused unless controller navigation is active and the rail lacks controller
                // focus, and every row is disabled while staging.
                items(state.games, key = PcGame::id) { game ->
                    GameChoice(
                        game = game,
                        selected = game.id == state.selectedGameId,
                        focused = game.id == state.selectedGameId && (!controllerNavigationActive || controllerFocused),
                        enabled = !state.staging,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { store.selectGame(game.id) }
                    )
                }
            }
        }
    }
}
