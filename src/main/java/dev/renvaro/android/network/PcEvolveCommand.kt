/*
 * Describes a serializable evolve request for one PcGameSlot, checked when it is built.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcEvolveCommand(
    val action: PcAction = PcAction.EVOLVE,
    val source: PcGameSlot,
    val moveLearning: List<PcMoveLearning> = emptyList(),
) {
    init {
        // Building or decoding one with another action or five or more moves throws
        // IllegalArgumentException.
        require(action == PcAction.EVOLVE)
        require(moveLearning.size <= 4) {
            "At most four evolution moves can be reviewed."
        }
    }
}
