/*
 * Holds an evolution chain as species entries plus the relationships between them; both lists
 * default to empty when missing from decoded input.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PokemonEvolutionChain(
    val species: List<PokemonDetailSpecies> = emptyList(),
    val relationships: List<PokemonEvolutionRelationship> = emptyList(),
)
