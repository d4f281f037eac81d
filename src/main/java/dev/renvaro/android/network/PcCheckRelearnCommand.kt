/*
 * Serializable relearn-check command for one game slot.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcCheckRelearnCommand(
    val action: PcAction = PcAction.CHECK_RELEARN,
    val source: PcGameSlot,
) {
    init {
        // Any other action value throws IllegalArgumentException.
        require(action == PcAction.CHECK_RELEARN)
    }
}
