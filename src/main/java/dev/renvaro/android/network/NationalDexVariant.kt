/*
 * Describes one variant entry decoded by kotlinx.serialization, combining its display and sprite
 * data with its species and ownership counts.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Only the fields with defaults may be missing from the input; any other missing field makes
 * decoding fail.
 */
@Serializable
data class NationalDexVariant(
	val id: String,
	val slug: String,
	val displayName: String,
	val formName: String? = null,
	val formIndex: Int,
	val gender: String? = null,
	val displayOrder: Int,
	val spritePath: String,
	val types: List<String>,
	val temporary: Boolean,
	val species: NationalDexSpecies,
	val owned: Boolean,
	val ownedCount: Int,
	val shinyCount: Int = 0,
	val lastConfirmedAt: String? = null
)
