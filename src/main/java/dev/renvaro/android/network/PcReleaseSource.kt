/*
 * Models a Pokémon's origin as either a My PC entry or a game box slot, encoded in JSON with a
 * "kind" field set to VAULT or GAME.
 */
package dev.renvaro.android.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("kind")
sealed interface PcReleaseSource {

    @Serializable
    @SerialName("VAULT")
    data class Vault(val vaultPokemonId: String) : PcReleaseSource {
        /**
         * Blank or empty IDs throw IllegalArgumentException when the object is built.
         */
        init {
            require(vaultPokemonId.isNotBlank()) { "A My PC Pokémon ID is required." }
        }
    }

    @Serializable
    @SerialName("GAME")
    data class Game(
        val gameId: String,
        val box: Int,
        val slot: Int,
        val expectedHash: String
    ) : PcReleaseSource {
        /**
         * Unpacks an existing PcGameSlot; init still builds a new one to check the values.
         */
        constructor(source: PcGameSlot) : this(source.gameId, source.box, source.slot, source.expectedHash)

        init {
            // Building a PcGameSlot runs its validation on these values.
            PcGameSlot(gameId, box, slot, expectedHash)
        }
    }
}
