/*
 * Holds the conditions attached to one evolution as a serializable value, where a trigger name is
 * paired with optional requirements such as level, items, moves, stats, party members, time, place
 * or weather.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * The generated serializer fills any missing key from its default, so absent requirements decode
 * as null or false and a missing trigger becomes "other".
 */
@Serializable
data class PokemonEvolutionMethod(
    val trigger: String = "other",
    val triggerItem: String? = null,
    val minimumLevel: Int? = null,
    val gender: String? = null,
    val location: String? = null,
    val heldItem: String? = null,
    val timeOfDay: String? = null,
    val knownMove: String? = null,
    val knownMoveType: String? = null,
    val minimumHappiness: Int? = null,
    val minimumBeauty: Int? = null,
    val minimumAffection: Int? = null,
    val relativePhysicalStats: Int? = null,
    val partySpeciesId: Int? = null,
    val partyType: String? = null,
    val tradeSpeciesId: Int? = null,
    val needsOverworldRain: Boolean = false,
    val turnUpsideDown: Boolean = false,
    val nearSpecialRock: Boolean = false,
    val region: String? = null,
    val description: String? = null
)
