/*
 * Serializable compatibility result for one game id, with an optional PcPokemon and its evolution
 * moves.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input.
 */
@Serializable
data class PcEvolutionCompatibility(
    val gameId: String,
    val compatible: Boolean,
    val convertible: Boolean = false,
    val reason: String? = null,
    val pokemon: PcPokemon? = null,
    val evolutionMoves: List<PcEvolutionMove> = emptyList(),
)
