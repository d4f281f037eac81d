/*
 * Draws the identity header for one PcPokemon in a workspace overview, with its sprite, name,
 * level line, location and status badges. PokemonIdentityHero is the entry point: it wraps the
 * caller's modifier in a Box and hands everything to PokemonIdentityHeroContent, which picks one
 * of two layouts. The full layout is a centered column with a circled sprite, type, legality and
 * egg badges and a Pokédex line. The compact landscape layout keeps only the sprite, name, level,
 * location and, when asked, a scrolling move list. The caller's action menu is drawn over the
 * sprite in both layouts.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.ui.components.PokemonTypeBadge
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.displayName

/**
 * Picks the layout; showMoves and moveScrollState are read only by the compact branch, so the full
 * layout never shows moves whatever the caller passes.
 */
@Composable
private fun PokemonIdentityHeroContent(
    pokemon: PcPokemon,
    locationLabel: String?,
    compactLandscape: Boolean,
    moveScrollState: ScrollState,
    actionMenuContent: @Composable () -> Unit,
    showMoves: Boolean,
) {
    if (compactLandscape) CompactPokemonIdentityHero(pokemon, locationLabel, showMoves, moveScrollState, actionMenuContent) else Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed 164dp stage that stacks its children in call order: the backdrop circle first,
        // then the sprite, the shiny badge and the menu on top.
        Box(modifier = Modifier.size(164.dp), contentAlignment = Alignment.Center) {
            // Inset 10dp, so the circle is 144dp across, while the sprite below is inset only 6dp
            // (152dp) and so spills slightly past the ring.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp)
                    .background(MaterialTheme.renvaRoColors.cloud.copy(alpha = .13f), CircleShape)
                    .border(1.dp, MaterialTheme.renvaRoColors.cloud.copy(alpha = .22f), CircleShape),
            )
            PokemonSpriteImage(
                pokemon,
                Modifier
                    .fillMaxSize()
                    .padding(6.dp),
                color = MaterialTheme.renvaRoColors.cloud,
            )
            if (pokemon.shiny) {
                // Aligned to the stage's top end rather than centered, so it sits in the corner
                // over the sprite.
                TraitBadge("✦ Shiny", MaterialTheme.renvaRoColors.warning.copy(alpha = .18f), MaterialTheme.renvaRoColors.warningText, Modifier.align(Alignment.TopEnd))
            }
            // Drawn last so it stays above the sprite and badge and receives touches first; it is
            // centered unless it positions itself.
            actionMenuContent()
        }
        Spacer(Modifier.size(6.dp))
        Text(pokemon.displayName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The species line appears only when a nickname is set and differs from the species, e.g.
        // nickname "Sparky" on "Pikachu" shows "Pikachu" underneath; a blank nickname or one equal
        // to the species hides it.
        if (pokemon.nickname.isNotBlank() && pokemon.nickname != pokemon.speciesName) {
            Text(pokemon.speciesName, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Builds e.g. "Lv. 50 · Female · Alolan", where a gender of "FEMALE" passes through
        // readableValue; a null or blank gender or form drops its segment and its separator.
        Text(
            buildString {
                append("Lv. ${pokemon.level}")
                pokemon.gender.takeIf { !it.isNullOrBlank() }?.let { append(" · ${readableValue(it)}") }
                pokemon.formName?.takeIf { it.isNotBlank() }?.let { append(" · $it") }
            },
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Null and blank labels both hide the line, so callers can pass an empty string for no
        // location.
        locationLabel?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.size(10.dp))
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // At most two type badges are shown, even if the list holds more.
            pokemon.types.take(2).forEach { PokemonTypeBadge(it) }
        }
        Spacer(Modifier.size(6.dp))
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A legal Pokémon gets "Valid" on a 20% transfer tint; otherwise "Invalid" uses the
            // error container pair so the text stays readable on it.
            TraitBadge(
                label = if (pokemon.legal) "Valid" else "Invalid",
                containerColor = if (pokemon.legal) MaterialTheme.renvaRoColors.transfer.copy(alpha = .20f) else MaterialTheme.colorScheme.errorContainer,
                contentColor = if (pokemon.legal) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onErrorContainer,
            )
            if (pokemon.isEgg) {
                TraitBadge("Egg", MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer)
            }
        }
        // Renders e.g. "National Pokédex #25 · Gen 1", where species is the numeric id; a null
        // generation leaves just the number.
        Text(
            buildString {
                append("National Pokédex #${pokemon.species}")
                pokemon.generation?.let { append(" · Gen $it") }
            },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}

// The hero column of the overview, in the box the caller sizes.
@Composable
internal fun PokemonIdentityHero(
    pokemon: PcPokemon,
    locationLabel: String?,
    moveScrollState: ScrollState,
    modifier: Modifier = Modifier,
    compactLandscape: Boolean = false,
    compactMoveColumn: Boolean = false,
    actionMenuContent: @Composable () -> Unit,
) {
    Box(modifier) {
        PokemonIdentityHeroContent(pokemon, locationLabel, compactLandscape, moveScrollState, actionMenuContent, compactMoveColumn)
    }
}

// Compact landscape hero: sprite and name in one row, then the location and, when asked, the
// moves in their own scroll.
@Composable
private fun CompactPokemonIdentityHero(
    pokemon: PcPokemon,
    locationLabel: String?,
    showMoves: Boolean,
    moveScrollState: ScrollState,
    actionMenuContent: @Composable () -> Unit,
) {
    // Fills the box the caller sizes, which gives the weighted move list below a bounded height to
    // claim.
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                PokemonSpriteImage(pokemon, Modifier.fillMaxSize(), color = MaterialTheme.renvaRoColors.cloud)
                actionMenuContent()
            }
            Spacer(Modifier.width(8.dp))
            // Weight takes the width left after the 72dp sprite and 8dp gap, so a long name
            // ellipsizes instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(pokemon.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Lv. ${pokemon.level}", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        locationLabel?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (showMoves) {
            // The weight gives the moves only the height left under the header and location, so
            // just this part scrolls; the scroll state is owned by the caller, so its position
            // lives outside this composable.
            Column(Modifier.weight(1f).verticalScroll(moveScrollState)) { OverviewMoves(pokemon) }
        }
    }
}

@Composable
private fun TraitBadge(label: String, containerColor: Color, contentColor: Color, modifier: Modifier = Modifier) {
    // A 50 percent corner radius turns the surface into a pill whatever the label length.
    Surface(modifier, shape = RoundedCornerShape(50), color = containerColor, contentColor = contentColor) {
        Text(label, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
}

// "FEMALE" or "female" reads "Female"; underscores become spaces.
internal fun readableValue(value: String): String =
    value.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
