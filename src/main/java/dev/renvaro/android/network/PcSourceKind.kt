/*
 * Two serializable source kinds, GAME and VAULT, encoded by name.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
enum class PcSourceKind { GAME, VAULT }
