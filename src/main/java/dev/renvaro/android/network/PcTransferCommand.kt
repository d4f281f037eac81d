package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/** A cross-game transfer from a source slot to a destination slot in another game. */
@Serializable
data class PcTransferCommand(
    val action: PcAction = PcAction.TRANSFER,
    val source: PcGameSlot,
    val destination: PcGameSlot,
) {
    /**
     * Also runs when decoding, so a bad payload throws IllegalArgumentException.
     */
    init {
        require(action == PcAction.TRANSFER)
        // Moves within one game are rejected here.
        require(source.gameId != destination.gameId) {
            "A cross-game transfer requires two games."
        }
    }
}
