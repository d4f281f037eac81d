package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/** How an event is given to the trainer. */
@Serializable
enum class EventDeliveryMethod { WONDER_CARD, IN_GAME_GIFT, DIRECT_POKEMON }
