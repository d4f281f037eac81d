/*
 * Describes a move between two slots of one save, and init rejects any other action, a different
 * game or save hash, or an unchanged box-and-slot pair.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcMoveCommand(
    val action: PcAction = PcAction.MOVE,
    val source: PcGameSlot,
    val destination: PcGameSlot,
) {
    init {
        require(action == PcAction.MOVE)
        require(source.gameId == destination.gameId) {
            "A same-save move must stay in one game."
        }
        require(source.expectedHash == destination.expectedHash) {
            "A same-save move must use one verified save snapshot."
        }
        // The same slot number in another box passes.
        require(source.box != destination.box || source.slot != destination.slot) {
            "The source and destination slots must be different."
        }
    }
}
