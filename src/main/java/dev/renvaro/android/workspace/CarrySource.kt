/*
 * Describes where a carried Pokémon came from, either a cloud vault entry or a game box slot. Each
 * source exposes the carried PcPokemon and a string key built from its identifying fields.
 */
package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcGameSlot
import dev.renvaro.android.network.PcPokemon

sealed interface CarrySource {
    val key: String
    val pokemon: PcPokemon

    data class Cloud(
        val entryId: String,
        val recoveryRequired: Boolean,
        val boxId: String?,
        val slot: Int?,
        override val pokemon: PcPokemon
    ) : CarrySource {
        override val key: String = "cloud:$entryId"
    }

    data class Game(
        val gameId: String,
        val gameName: String,
        val source: PcGameSlot,
        override val pokemon: PcPokemon
    ) : CarrySource {
        /**
         * The key includes the expected hash, so the same game box and slot with a different
         * expected hash gives a distinct key.
         */
        override val key: String =
            "game:$gameId:${source.box}:${source.slot}:${source.expectedHash}"
    }
}
