/*
 * Holds one serializable Cloud PC vault entry and, at construction, rejects a box ID without a
 * slot, the reverse, or a negative slot.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable data class PcVaultEntry(
    val id: String,
    val state: PcVaultState,
    val depositedAt: String? = null,
    val recoveryRequired: Boolean,
    val recoveryMessage: String? = null,
    val boxId: String? = null,
    val slot: Int? = null,
    val pokemon: PcPokemon,
) {
    init {
        // Both null passes; boxId set with slot null throws IllegalArgumentException.
        require((boxId == null) == (slot == null)) {
            "A Cloud PC entry must provide both its box ID and slot, or neither for legacy data."
        }
        // Slot 0 passes.
        require(slot == null || slot >= 0) {
            "A Cloud PC slot cannot be negative."
        }
    }
}
