/*
 * Holds one Pokémon's full detail record as decoded with kotlinx.serialization, combining
 * catalogue data such as stats, evolution and game availability with the user's ownership state.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Properties without a default are required in the input, and decoding fails when one is absent;
 * defaulted ones may be left out and then take the value shown, such as an empty list or
 * "Unknown".
 */
@Serializable
data class PokemonDetail(
    val id: String,
    val slug: String,
    val displayName: String,
    val formName: String? = null,
    val gender: String? = null,
    val introducedGeneration: Int,
    val spritePath: String,
    val types: List<String> = emptyList(),
    val abilities: List<String> = emptyList(),
    val temporary: Boolean = false,
    val heightM: Double,
    val weightKg: Double,
    val baseStats: List<Int> = emptyList(),
    val species: PokemonDetailSpecies,
    val evolutionChain: PokemonEvolutionChain = PokemonEvolutionChain(),
    val gameAvailability: List<PokemonGameAvailability> = emptyList(),
    val region: String = "Unknown",
    val genderRatio: String = "Unknown",
    val referenceLinks: List<PokemonReferenceLink> = emptyList(),
    val owned: Boolean = false,
    val ownedCount: Int = 0,
    val shinyCount: Int = 0,
    val ownershipMetadataReady: Boolean = false,
    val inVault: Boolean = false,
    val games: List<PokemonOwnedGame> = emptyList(),
    val lastConfirmedAt: String? = null,
)
