/*
 * Serializable description of one location where a Pokemon is available.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Missing lists decode as empty; both level bounds are required.
 */
@Serializable
data class PokemonAvailabilityLocation(
    val id: String,
    val name: String,
    val category: String,
    val areas: List<String> = emptyList(),
    val methods: List<String> = emptyList(),
    val conditions: List<String> = emptyList(),
    val minLevel: Int,
    val maxLevel: Int,
)
