package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/** Pokémon detail response schema. */
@Serializable
data class PokemonDetailSpecies(
    val id: Int,
    val nationalDexNumber: Int,
    val slug: String,
    val name: String,
    val generation: Int,
    val color: String = "unknown",
    val genderRate: Int = -1,
    val genus: String = "Pokémon",
    val variants: List<PokemonDetailVariant> = emptyList(),
)
