/*
 * Serializable pairing of a box ID and a slot, validated when built.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcVaultSlot(
    val boxId: String,
    val slot: Int
) {
    /**
     * A blank ID or a negative slot throws IllegalArgumentException; slot 0 passes.
     */
    init {
        require(boxId.isNotBlank()) { "A Cloud PC box ID is required." }
        require(slot >= 0) { "A Cloud PC slot cannot be negative." }
    }
}
