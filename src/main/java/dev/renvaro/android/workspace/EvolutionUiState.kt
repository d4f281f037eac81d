/*
 * Holds what an evolution prompt shows for a game selection; confirmation starts unselected.
 */
package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcEvolutionMove

data class EvolutionUiState(
    val source: PokemonSelection.Game,
    val evolutionName: String,
    val reason: String?,
    val evolutionMoves: List<PcEvolutionMove>,
    val confirmSelected: Boolean = false
)
