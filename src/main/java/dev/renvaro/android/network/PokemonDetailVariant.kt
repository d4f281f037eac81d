/*
 * Defines a record that kotlinx.serialization can encode and decode.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input; if any other field is missing, decoding
 * throws.
 */
@Serializable
data class PokemonDetailVariant(
    val id: String,
    val slug: String,
    val displayName: String,
    val formName: String? = null,
    val gender: String? = null,
    val introducedGeneration: Int,
    val displayOrder: Int,
    val spritePath: String,
    val types: List<String> = emptyList(),
    val temporary: Boolean = false,
)
