/*
 * Serializable request to withdraw one vault Pokémon into a game slot, checked when constructed.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcWithdrawCommand(
    val action: PcAction = PcAction.WITHDRAW,
    val vaultPokemonId: String,
    val destination: PcGameSlot
) {
    init {
        // Any other action throws IllegalArgumentException, even from deserialized input.
        require(action == PcAction.WITHDRAW)
        require(vaultPokemonId.isNotBlank()) { "A My PC Pokémon ID is required." }
    }
}
