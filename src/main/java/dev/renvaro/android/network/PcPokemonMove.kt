/*
 * Serializable move entry with PP counts; type is null when absent in input.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcPokemonMove(
    val id: Int,
    val name: String,
    val type: String? = null,
    val pp: Int,
    val ppUps: Int,
)
