/*
 * Renders the identity block at the top of a Pokémon detail screen: dex number and generation, the
 * name as an accessibility heading, an optional genus line, type badges, ownership and shiny
 * badges, and an optional transformation badge. Most fields prefer the loaded detail and fall back
 * to the dex entry when detail is null. The horizontal flag switches between start-aligned and
 * centered layout.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PokemonDetail
import dev.renvaro.android.ui.components.PokemonTypeBadge

internal class PokemonDetailHeroIdentity(
    private val horizontal: Boolean,
    private val entry: NationalDexVariant,
    private val detail: PokemonDetail?,
) {
    @Composable
    operator fun invoke(identityModifier: Modifier) {
        Column(
            modifier = identityModifier,
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = if (horizontal) Alignment.Start else Alignment.CenterHorizontally,
        ) {
            // The dex number is zero-padded to four digits, so 25 renders as "#0025", while 12345
            // stays "#12345" because padStart never truncates.
            Text(
                text = "#${entry.species.nationalDexNumber.toString().padStart(4, '0')} · Generation ${detail?.introducedGeneration ?: entry.species.generation}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = detail?.displayName ?: entry.displayName,
                fontWeight = FontWeight.Black,
                textAlign = if (horizontal) TextAlign.Start else TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.semantics { heading() },
            )
            // Shown only when detail is loaded and its species has a genus; with genus "G" and
            // formName "F" the line reads "G · F form".
            detail?.species?.genus?.let { genus ->
                Text(
                    text = if (detail.formName != null) "$genus · ${detail.formName} form" else genus,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                (detail?.types ?: entry.types).take(2).forEach { type ->
                    PokemonTypeBadge(type)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Ownership and its count fall back separately, so a loaded detail with a null
                // count still uses the entry's count.
                val owned = detail?.owned ?: entry.owned
                val ownedCount = detail?.ownedCount ?: entry.ownedCount
                DetailTraitBadge(if (owned) "$ownedCount owned" else "Missing", owned)
                val shinyCount = detail?.shinyCount ?: entry.shinyCount
                // The shiny badge is hidden when the count is zero or below.
                if (shinyCount > 0) DetailTraitBadge("✦ $shinyCount shiny", true)
            }
            // Needs a loaded detail flagged temporary; a null detail shows no badge.
            detail?.takeIf { it.temporary }?.let { DetailTraitBadge("Battle transformation", false) }
        }
    }
}
