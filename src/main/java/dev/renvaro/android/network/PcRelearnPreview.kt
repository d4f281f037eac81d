/*
 * Serializable bundle of a PcPokemon, its PcRelearnMove list, current move ids and snapshotHash.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcRelearnPreview(
    val pokemon: PcPokemon,
    val moves: List<PcRelearnMove>,
    val currentMoveIds: List<Int>,
    val snapshotHash: String
)
