/*
 * Serializable request to move a My PC Pokémon into a vault destination slot.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
public data class PcMoveVaultCommand(
    public val action: PcAction = PcAction.MOVE_VAULT,
    public val vaultPokemonId: String,
    public val destination: PcVaultSlot,
) {
    init {
        // Pins action to MOVE_VAULT; any other value throws IllegalArgumentException.
        require(action == PcAction.MOVE_VAULT)
        require(vaultPokemonId.isNotBlank()) { "A My PC Pokémon ID is required." }
    }
}
