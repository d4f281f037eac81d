package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.CarrySource
import dev.renvaro.android.workspace.displayName

// Banner shown while a Pokémon is being carried, with swap and cancel actions.
@Composable
private fun CarryPortal(source: CarrySource, onSwap: () -> Unit, onCancel: () -> Unit) {
    // The destination is always the other side from the source. The when has no else, so a new
    // CarrySource subtype will not compile until it gets a branch here.
    val destinationName = when (source) {
        is CarrySource.Game -> "Cloud PC"
        is CarrySource.Cloud -> "an open game box slot"
    }
    // The whole banner is a drag source for the carried key. onEnd does nothing, so ending a drag
    // here takes no action of its own.
    ElevatedCard(
        Modifier.fillMaxWidth().pcDragSource(source.key, onEnd = {}).semantics {
            // A polite live region lets screen readers announce the change without interrupting
            // current speech.
            liveRegion = LiveRegionMode.Polite
            stateDescription = "Carrying ${source.pokemon.displayName} to $destinationName"
        },
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.renvaRoColors.selectedContainer,
            contentColor = MaterialTheme.renvaRoColors.onSelectedContainer,
        ),
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PokemonSprite(
                source.pokemon,
                Modifier.size(48.dp),
                tint = MaterialTheme.renvaRoColors.onSelectedContainer,
            )
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the text only the width left over, so Swap and Close keep their full
            // size.
            Column(Modifier.weight(1f)) {
                Text("Carrying ${source.pokemon.displayName}", fontWeight = FontWeight.Bold)
                Text(
                    "Tap a highlighted destination in $destinationName, or cancel this move.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            TextButton(
                onClick = onSwap,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.renvaRoColors.onSelectedContainer,
                ),
            ) {
                Text("Swap")
            }
            IconButton(onClick = onCancel) {
                // The icon has no visible label, so this description is what accessibility
                // services read.
                Icon(Icons.Default.Close, "Cancel carried Pokémon")
            }
        }
    }
}
