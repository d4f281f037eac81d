/*
 * Serializable record of one owned game; decoding requires all three fields.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PokemonOwnedGame(
    val id: String,
    val displayName: String,
    val gameCode: String,
)
