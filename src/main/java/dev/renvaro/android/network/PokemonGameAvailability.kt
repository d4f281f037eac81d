/*
 * Holds one game's availability entry, with a nested location list, for kotlinx.serialization.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Missing generation, locations or locationDataAvailable decode to null, empty or false; other
 * fields are required.
 */
@Serializable
data class PokemonGameAvailability(
    val id: String,
    val name: String,
    val shortName: String,
    val generation: Int? = null,
    val platform: String,
    val method: String,
    val locations: List<PokemonAvailabilityLocation> = emptyList(),
    val locationDataAvailable: Boolean = false,
)
