/*
 * Carries a new game's display name and code as a serializable body, with enabled defaulting to
 * true when not given.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateGameBody(val displayName: String, val gameCode: String, val enabled: Boolean = true)
