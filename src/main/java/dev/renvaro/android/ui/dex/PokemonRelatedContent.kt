/*
 * Renders the related-Pokémon section of a detail screen: an evolution area, then a row of family
 * forms when any exist. The evolution cards come from the precomputed chainCards, while the text
 * lines below them walk detail.evolutionChain.relationships and resolve species ids through
 * speciesById. Every card tap passes the variant id to onOpenRelated.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.PokemonDetail
import dev.renvaro.android.network.PokemonDetailSpecies
import dev.renvaro.android.network.PokemonDetailVariant

@Composable
internal fun PokemonRelatedContent(
    detail: PokemonDetail,
    chainCards: List<Pair<PokemonDetailSpecies, PokemonDetailVariant>>,
    onOpenRelated: (String) -> Unit,
    familyForms: List<PokemonDetailVariant>,
    speciesById: Map<Int, PokemonDetailSpecies>
) {
    // With no relationships the whole evolution block is skipped, so chainCards are not shown even
    // if the list is non-empty.
    if (detail.evolutionChain.relationships.isEmpty()) Text("This Pokémon does not evolve.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    else {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are variant ids, and LazyRow throws on duplicate keys. Here the current card is
            // matched by slug, whereas the family row below matches by id.
            items(chainCards, key = { (_, variant) -> variant.id }) { (species, variant) ->
                RelatedPokemonCard(species.nationalDexNumber, species.name, variant, variant.slug == detail.slug, { onOpenRelated(variant.id) })
            }
        }
        Spacer(Modifier.size(9.dp))
        detail.evolutionChain.relationships.forEach { relation ->
            val fromName = speciesById[relation.fromSpecies]?.name ?: "Pokémon #${relation.fromSpecies}"
            val toName = speciesById[relation.toSpecies]?.name ?: "Pokémon #${relation.toSpecies}"
            // A relation with no methods still gets a line, labelled "Special evolution". Several
            // methods are joined with " / ".
            val ways = relation.methods.map { formatPokemonEvolutionMethod(it, speciesById) }.ifEmpty { listOf("Special evolution") }
            Text("$fromName → $toName · ${ways.joinToString(" / ")}", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 3.dp))
        }
    }
    if (familyForms.isNotEmpty()) {
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("Forms in this family", fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(7.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The owning species is found by scanning every species' variants for this id. If no
            // species owns it, the current species' dex number is shown.
            items(familyForms, key = { it.id }) { variant -> val owner = speciesById.values.firstOrNull { species -> species.variants.any { it.id == variant.id } }; RelatedPokemonCard(owner?.nationalDexNumber ?: detail.species.nationalDexNumber, variant.displayName, variant, variant.id == detail.id, { onOpenRelated(variant.id) }) }
        }
    }
}
