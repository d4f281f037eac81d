package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/** A game entry in the event catalogue. */
@Serializable
data class EventCatalogGame(
    val id: String,
    val displayName: String,
    val gameCode: String,
    val generation: Int,
    val pending: Boolean,
)
