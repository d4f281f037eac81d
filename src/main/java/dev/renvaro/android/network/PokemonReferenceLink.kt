/*
 * Serializable record pairing a name and description with an href string.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PokemonReferenceLink(
    val name: String,
    val description: String,
    val href: String,
)
