/*
 * Serializable description of one game's PC storage, with a check that turns a zero-based box and
 * slot into a PcGameSlot.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcGame(
    val id: String,
    val displayName: String,
    val gameCode: String,
    val generation: Int,
    val lastSyncedAt: String? = null,
    val ready: Boolean,
    val pending: Boolean,
    val snapshotHash: String? = null,
    val unavailableReason: String? = null,
    val boxCount: Int,
    val slotsPerBox: Int,
    val pokemon: List<PcPokemon>,
    val blockedSlots: List<PcBlockedSlot>,
) {
    /**
     * Each failed check throws IllegalArgumentException. Indexes are zero-based but messages show
     * them one-based, so box 0 is reported as "Box 1".
     */
    fun slot(box: Int, slot: Int): PcGameSlot {
        require(ready) { unavailableReason ?: "$displayName does not have a verified save snapshot." }
        require(box in 0 until boxCount) { "Box ${box + 1} is outside $displayName's storage." }
        require(slot in 0 until slotsPerBox) { "Slot ${slot + 1} is outside $displayName's box geometry." }
        return PcGameSlot(
            gameId = id,
            box = box,
            slot = slot,
            expectedHash = requireNotNull(snapshotHash) { "$displayName does not have a verified save snapshot hash." },
        )
    }
}
