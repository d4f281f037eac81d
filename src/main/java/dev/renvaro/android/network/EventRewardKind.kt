/*
 * Serializable enum of three reward categories: Pokémon, item, other.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
enum class EventRewardKind { POKEMON, ITEM, OTHER }
