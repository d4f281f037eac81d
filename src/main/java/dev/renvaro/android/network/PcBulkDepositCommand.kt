/*
 * Builds a serializable BULK_DEPOSIT request for moving one to 60 distinct PC Pokémon; init throws
 * IllegalArgumentException on bad input.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcBulkDepositCommand(
    val action: PcAction = PcAction.BULK_DEPOSIT,
    val sources: List<PcGameSlot>
) {
    init {
        // Rejects any other action, including one decoded from input.
        require(action == PcAction.BULK_DEPOSIT)
        require(sources.size in 1..60) {
            "Choose between one and 60 Pokémon to move."
        }
        require(sources.distinct().size == sources.size) {
            "A Pokémon cannot be selected twice."
        }
    }
}
