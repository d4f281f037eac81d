package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Identity of one game-save slot together with its expected snapshot hash.
 */
@Serializable
data class PcGameSlot(
    /** Identifier of the game-save source. */
    val gameId: String,
    /** Zero-based storage box index. */
    val box: Int,
    /** Zero-based slot index inside the referenced storage box. */
    val slot: Int,
    /** Lowercase SHA-256 hash of the source snapshot. */
    val expectedHash: String
) {
    /**
     * A failed check throws IllegalArgumentException with its message, so any instance has a
     * nonblank ID and nonnegative indices.
     */
    init {
        // isNotBlank also rejects whitespace-only IDs, not just empty ones.
        require(gameId.isNotBlank()) { "A game ID is required." }
        require(box >= 0) { "A box index cannot be negative." }
        require(slot >= 0) { "A slot index cannot be negative." }
        require(PcSha256.matches(expectedHash)) {
            "A lowercase SHA-256 snapshot hash is required."
        }
    }
}
