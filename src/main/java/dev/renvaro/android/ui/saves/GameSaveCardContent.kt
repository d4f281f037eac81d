/*
 * Lays out one game save card as a row: artwork, a column with name, game code and status, an
 * enable switch and a menu button. The card keeps no state of its own. Every value it shows is
 * read from registration. Toggling the switch and pressing the button are only reported, through
 * onSetEnabled and onOpenActions. The selected and contentColor parameters affect only the colour
 * of the status line.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.ui.workspace.GameArtworkImage

@Composable
internal fun GameSaveCardContent(
    registration: GameRegistration,
    onSetEnabled: (Boolean) -> Unit,
    onOpenActions: () -> Unit,
    selected: Boolean,
    contentColor: Color
) {
    // The padding is set on the row itself, and spacedBy puts 10dp between each pair of its four
    // children.
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        GameArtworkImage(
            gameCode = registration.expectedGameCode,
            displayName = registration.displayName,
            modifier = Modifier.size(58.dp)
        )
        // weight(1f) gives the text column whatever width is left after the fixed-size artwork,
        // switch and button, so a long name is cut with an ellipsis instead of pushing the
        // controls off the card.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = registration.displayName,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = registration.expectedGameCode,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = gameSaveStatus(registration),
                style = MaterialTheme.typography.bodySmall,
                color = if (selected) contentColor.copy(alpha = 0.82f) else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The switch is controlled: it shows registration.enabled and only changes once the caller
        // supplies an updated registration after onSetEnabled.
        Switch(
            checked = registration.enabled,
            onCheckedChange = onSetEnabled,
            modifier = Modifier.semantics {
                // The label names the game, so a screen reader can tell apart the switches on
                // different cards.
                contentDescription = "Include ${registration.displayName} in Sync All"
            }
        )
        IconButton(onClick = onOpenActions) {
            GameSaveCardManageIcon(registration)
        }
    }
}
