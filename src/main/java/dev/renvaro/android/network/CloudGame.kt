/*
 * Holds one game's id, display name, code and enabled flag as a kotlinx.serialization type.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class CloudGame(val id: String, val displayName: String, val gameCode: String, val enabled: Boolean)
