/*
 * Serializable record pairing a species id with its dex number, name and generation.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class NationalDexSpecies(
    val id: Int,
    val nationalDexNumber: Int,
    val name: String,
    val generation: Int,
)
