/*
 * Holds a created game's id, display name and code as a serializable type, with no enabled flag.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class CreatedGame(val id: String, val displayName: String, val gameCode: String)
