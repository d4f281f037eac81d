package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * One value per stat, as used for a Pokémon's IVs and EVs.
 */
@Serializable
data class PcStats(
    val hp: Int,
    val attack: Int,
    val defense: Int,
    val specialAttack: Int,
    val specialDefense: Int,
    val speed: Int,
)
