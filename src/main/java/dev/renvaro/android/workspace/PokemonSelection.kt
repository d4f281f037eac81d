/*
 * Models a chosen Pokémon from either the cloud vault or a game save. Each kind exposes a string
 * key, the pane it belongs to and the Pokémon itself. Cloud keys come from the vault entry id.
 */
package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcGameSlot
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.network.PcVaultEntry

sealed interface PokemonSelection {
    val key: String
    val pane: WorkspacePane
    val pokemon: PcPokemon

    data class Cloud(val entry: PcVaultEntry) : PokemonSelection {
        override val key = "cloud:${entry.id}"
        override val pane = WorkspacePane.CLOUD
        override val pokemon = entry.pokemon
    }

    data class Game(
        val gameId: String,
        val gameName: String,
        val source: PcGameSlot,
        val blockedReason: String?,
        override val pokemon: PcPokemon,
    ) : PokemonSelection {
        /**
         * The key joins game id, box, slot and expected hash, so a changed hash at the same slot
         * gives a different key.
         */
        override val key = "game:$gameId:${source.box}:${source.slot}:${source.expectedHash}"
        override val pane = WorkspacePane.GAME
    }
}
