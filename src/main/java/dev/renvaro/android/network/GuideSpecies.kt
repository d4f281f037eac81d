/*
 * Holds one species entry for kotlinx.serialization, and a missing types field decodes as an empty
 * list.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class GuideSpecies(
    val nationalDexNumber: Int,
    val name: String,
    val slug: String,
    val spritePath: String,
    val types: List<String> = emptyList(),
)
