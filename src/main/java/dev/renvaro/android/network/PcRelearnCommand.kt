/*
 * Serializable relearn request for one game slot; construction throws IllegalArgumentException
 * when any check in the init block fails.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcRelearnCommand(
    val action: PcAction = PcAction.RELEARN,
    val source: PcGameSlot,
    val moveIds: List<Int>,
) {
    init {
        require(action == PcAction.RELEARN)
        require(moveIds.size in 1..4) { "Choose between one and four remembered moves." }
        // So [33, 33] fails here, because duplicates shrink the distinct count.
        require(moveIds.all { it in 1..65535 } && moveIds.distinct().size == moveIds.size) {
            "Remembered moves must be unique valid move IDs."
        }
    }
}
