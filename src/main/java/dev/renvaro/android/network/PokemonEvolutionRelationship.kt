/*
 * One evolution step from fromSpecies to toSpecies; every field except methods, which defaults to
 * empty, must be present when decoding.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PokemonEvolutionRelationship(
    val relationshipKey: String,
    val fromSpecies: Int,
    val toSpecies: Int,
    val introducedGeneration: Int,
    val methods: List<PokemonEvolutionMethod> = emptyList(),
)
