package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/** Check command previewing which evolutions a Pokémon qualifies for. */
@Serializable
data class PcEvolutionCheckCommand(
    val action: PcAction = PcAction.CHECK,
    val source: PcGameCheckSource,
    val evolveTrade: Boolean = true,
) {
    /**
     * Construction and decoding throw IllegalArgumentException unless action is CHECK and
     * evolveTrade is true.
     */
    init {
        require(action == PcAction.CHECK)
        require(evolveTrade) { "An evolution preview must request trade evolution." }
    }
}
