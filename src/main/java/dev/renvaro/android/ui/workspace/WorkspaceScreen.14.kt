package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.PcGame

// Header for one game: artwork, title and sync status, followed by either a cycle button or a
// dropdown menu listing all games.
@Composable
private fun GameHeader(game: PcGame, games: List<PcGame>, linkedGameIds: Set<String>, onSelect: (String) -> Unit, showCycle: Boolean) {
    var menuOpen by remember { mutableStateOf(false) }
    val linked = game.id in linkedGameIds
    Row(verticalAlignment = Alignment.CenterVertically) {
        GameArtworkImage(game.gameCode, game.displayName, Modifier.size(46.dp))
        Spacer(Modifier.width(8.dp))
        // The weight takes the leftover width, so long titles are ellipsized instead of pushing
        // the button off the row.
        Column(Modifier.weight(1f)) {
            Text(game.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            // Ready and linked is checked first. A ready game that is not linked prompts linking
            // before Sync All. A game that is not ready shows "Sync required" whether or not it is
            // linked.
            Text(
                when { game.ready && linked -> "${game.gameCode} · Cloud ready · Device linked"; game.ready -> "${game.gameCode} · Cloud ready · Link before Sync All"; else -> "${game.gameCode} · Sync required" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (showCycle) {
            // The current game's position wraps with modulo, so the last game cycles back to the
            // first. For example, with 3 games and the current one at index 2, (2 + 1) % 3 = 0. If
            // the current id is missing from the list, it counts as index 0. The button is
            // disabled unless there are at least two games, so an empty list is never divided by.
            IconButton(onClick = {
                val currentIndex = games.indexOfFirst { it.id == game.id }.coerceAtLeast(0)
                val next = games[(currentIndex + 1) % games.size]
                onSelect(next.id)
            }, enabled = games.size > 1) { Icon(Icons.Default.SwapVert, contentDescription = "Cycle game") }
        } else {
            // The Box anchors the dropdown to the icon button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Choose game") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    games.forEach { candidate ->
                        val candidateLinked = candidate.id in linkedGameIds
                        // Any pick closes the menu, including the game already shown.
                        DropdownMenuItem(
                            text = { Text(if (candidateLinked) "${candidate.displayName} (linked)" else candidate.displayName) },
                            leadingIcon = { GameArtworkImage(candidate.gameCode, candidate.displayName, Modifier.size(24.dp)) },
                            onClick = {
                                menuOpen = false
                                onSelect(candidate.id)
                            },
                        )
                    }
                }
            }
        }
    }
}
