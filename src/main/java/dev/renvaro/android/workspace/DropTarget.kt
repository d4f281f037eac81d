/*
 * Describes where a carried Pokémon can be dropped, either a cloud vault slot or a game box slot.
 * Each target has a string key built from its destination.
 */
package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcGameSlot
import dev.renvaro.android.network.PcVaultSlot

sealed interface DropTarget {
    val key: String

    data class Cloud(
        val destination: PcVaultSlot,
        val boxName: String
    ) : DropTarget {
        /**
         * The "cloud:" and "game:" prefixes keep cloud keys apart from game keys.
         */
        override val key: String = "cloud:${destination.boxId}:${destination.slot}"
    }

    data class Game(
        val gameId: String,
        val gameName: String,
        val destination: PcGameSlot
    ) : DropTarget {
        override val key: String =
            "game:$gameId:${destination.box}:${destination.slot}:${destination.expectedHash}"
    }
}
