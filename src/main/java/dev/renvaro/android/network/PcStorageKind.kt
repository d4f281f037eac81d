package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Where a game's Pokémon is stored; a missing value is read as box storage.
 */
@Serializable
enum class PcStorageKind { BOX, PARTY }
