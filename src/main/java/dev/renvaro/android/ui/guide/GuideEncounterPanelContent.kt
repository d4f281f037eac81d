/*
 * Renders one location's encounters as a panel: a header with the collected tally and a
 * missing-only toggle, then a tile grid or an all-collected message. GuideEncounterPanel maps the
 * species list by national dex number and filters the encounters when missingOnly is set, then
 * passes both to EncounterPanel for drawing. Each tile is built from GuideTile, SpriteTile and,
 * for uncaught species, TrainerSilhouetteOverlay. The caller owns the filter flag, and the panel
 * only reports toggles back through setMissingOnly.
 */
package dev.renvaro.android.ui.guide

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CatchingPokemon
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

import dev.renvaro.android.network.GuideEncounter
import dev.renvaro.android.network.GuideLocation
import dev.renvaro.android.network.GuideSpecies
import dev.renvaro.android.ui.controllerFocusRing

/**
 * Draws the panel from encounters that are already filtered. The grid uses visible, while the
 * header tally still counts location.encounters, so the tally ignores the filter.
 */
@Composable
private fun EncounterPanel(
    location: GuideLocation,
    visible: List<GuideEncounter>,
    nationalDex: Map<Int, GuideSpecies>,
    caughtNumbers: Set<Int>,
    missingOnly: Boolean,
    onMissingOnlyChange: (Boolean) -> Unit,
    onOpenSpecies: (GuideEncounter, GuideSpecies?) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(location.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The tally counts rows, not distinct species, so repeated rows each count. For
                // example, encounters with dex numbers 1, 1 and 4 and caught {1} read "2/3
                // collected".
                Text(
                    "${location.category} · ${formatAreaCount(location.areaCount)} · ${location.encounters.count { it.nationalDexNumber in caughtNumbers }}/${location.encounters.size} collected",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The arguments are, in order, selected, onClick, label and modifier. The label names
            // what a tap switches to: "All" while filtering and "Missing" otherwise. A tap sends
            // the negated flag up, and the chip only updates once the caller passes the new value
            // back in.
            FilterChip(
                missingOnly,
                { onMissingOnlyChange(!missingOnly) },
                { Text(if (missingOnly) "All" else "Missing") },
                Modifier.controllerFocusRing(MaterialTheme.shapes.small),
            )
        }
        HorizontalDivider()
        // The empty state appears only while filtering. A location with no encounters and the
        // filter off renders an empty grid instead.
        if (visible.isEmpty() && missingOnly) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, Modifier.size(42.dp), tint = MaterialTheme.colorScheme.primary)
                    Text("Everything here is collected.", fontWeight = FontWeight.Bold)
                    Button(
                        onClick = { onMissingOnlyChange(false) },
                        modifier = Modifier.controllerFocusRing(MaterialTheme.shapes.small),
                    ) { Text("Show all") }
                }
            }
        } else {
            // Adaptive columns fit as many cells of at least 96dp as the width allows. focusGroup
            // keeps controller focus moving among the tiles as one group.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.fillMaxSize().focusGroup(),
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Each key must be unique within the grid, or the lazy grid throws. One species
                // can appear in several rows, even identical ones, so the row's position is part of
                // the key.
                itemsIndexed(visible, key = { index, encounter -> "${encounter.nationalDexNumber}:$index" }) { _, encounter ->
                    val species = nationalDex[encounter.nationalDexNumber]
                    // This flag drives both the dimming and the silhouette, independently of the
                    // filter.
                    val caught = encounter.nationalDexNumber in caughtNumbers
                    // A null color makes GuideTile use surfaceContainerHigh. Uncaught tiles are
                    // drawn at 0.76 alpha. The click passes species even when it is null, and
                    // GuideEncounterPanel drops those clicks.
                    GuideTile(null, { onOpenSpecies(encounter, species) }, modifier = Modifier.alpha(if (caught) 1f else 0.76f)) {
                        Column(Modifier.fillMaxWidth().padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                                // An unknown species or a missing sprite path gives an empty
                                // string, so SpriteTile shows its placeholder icon.
                                SpriteTile(species?.spritePath.orEmpty(), size = 42, tonalElevation = 0.dp, iconSize = 24)
                                if (!caught) TrainerSilhouetteOverlay(Modifier.size(34.dp))
                            }
                            // The number is padded to four digits, so 25 shows as "#0025". Numbers
                            // with five or more digits are printed unpadded.
                            Text("#${encounter.nationalDexNumber.toString().padStart(4, '0')}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                            // The name falls back to the bare number when the species is not in the
                            // map.
                            Text(species?.name ?: encounter.nationalDexNumber.toString(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(formatLevelRange(encounter), style = MaterialTheme.typography.labelSmall)
                            // An encounter with no methods shows an empty line here.
                            Text(encounter.methods.joinToString(", "), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/** The location's encounters, all of them or only the uncaught ones, in a panel. */
@Composable
internal fun GuideEncounterPanel(
    location: GuideLocation,
    speciesList: List<GuideSpecies>,
    caught: Set<Int>,
    missingOnly: Boolean,
    setMissingOnly: (Boolean) -> Unit,
    onOpenEncounter: (GuideEncounter, GuideSpecies) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The map is rebuilt only when the speciesList key changes. If two species share a number,
    // associateBy keeps the last one.
    val nationalDex = remember(speciesList) { speciesList.associateBy(GuideSpecies::nationalDexNumber) }
    // The filter runs again on every recomposition, and the unfiltered list is passed through as
    // is.
    val visible = if (missingOnly) location.encounters.filter { it.nationalDexNumber !in caught } else location.encounters
    Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
        // Encounters whose species is missing from the map still render a tile, but tapping it
        // does nothing.
        EncounterPanel(
            location = location,
            visible = visible,
            nationalDex = nationalDex,
            caughtNumbers = caught,
            missingOnly = missingOnly,
            onMissingOnlyChange = setMissingOnly,
            onOpenSpecies = { encounter, species -> if (species != null) onOpenEncounter(encounter, species) },
        )
    }
}

/**
 * 1 gives "1 area", while 0 and 3 give "0 areas" and "3 areas".
 */
internal fun formatAreaCount(areaCount: Int): String = if (areaCount == 1) "1 area" else "$areaCount areas"

/**
 * Equal bounds give "Lv. 5"; otherwise both bounds are joined by an en dash, as in "Lv. 3–7".
 */
internal fun formatLevelRange(encounter: GuideEncounter): String =
    if (encounter.minLevel == encounter.maxLevel) "Lv. ${encounter.minLevel}" else "Lv. ${encounter.minLevel}–${encounter.maxLevel}"

/** A clickable tile of the encounter grid; a null color uses the surface's own. */
@Composable
internal fun GuideTile(
    color: Color?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The focus ring is added after the caller's modifier, and it uses the same small shape as the
    // surface, so its outline follows the tile's corners.
    Surface(
        onClick = onClick,
        modifier = modifier.controllerFocusRing(MaterialTheme.shapes.small),
        shape = MaterialTheme.shapes.small,
        color = color ?: MaterialTheme.colorScheme.surfaceContainerHigh,
    ) { content() }
}

/** A species sprite from its URL, or a placeholder icon when there is none. */
@Composable
internal fun SpriteTile(
    url: String,
    size: Int,
    tonalElevation: Dp,
    iconSize: Int,
) {
    // A transparent color with tonal elevation lets elevation tint the tile; the grid passes 0.dp,
    // so no tint is added there.
    Surface(modifier = Modifier.size(size.dp), shape = MaterialTheme.shapes.small, color = Color.Transparent, tonalElevation = tonalElevation) {
        Box(contentAlignment = Alignment.Center) {
            // A whitespace-only url counts as blank and also shows the placeholder.
            if (url.isBlank()) {
                Icon(Icons.Default.CatchingPokemon, null, Modifier.size(iconSize.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // The url goes to Coil as the model. The image fills the sized surface and carries
                // no content description.
                AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

/** Marks an uncaught species with a silhouette over its sprite. */
@Composable
internal fun TrainerSilhouetteOverlay(modifier: Modifier = Modifier) {
    // The person icon is tinted black at 45 percent alpha so the sprite stays partly visible under
    // it.
    Icon(Icons.Default.Person, null, modifier, tint = Color.Black.copy(alpha = 0.45f))
}
