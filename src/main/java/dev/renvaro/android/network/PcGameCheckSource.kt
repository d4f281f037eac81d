package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Game-save source to check, identified by its slot and the expected snapshot hash.
 */
@Serializable
data class PcGameCheckSource(
    /** The source family represented by this metadata. */
    val kind: PcSourceKind = PcSourceKind.GAME,
    /** Identifier of the game-save source. */
    val gameId: String,
    /** Zero-based storage box index. */
    val box: Int,
    /** Zero-based slot index inside the referenced storage box. */
    val slot: Int,
    /** Lowercase SHA-256 hash of the source snapshot. */
    val expectedHash: String,
) {
    /**
     * Every construction path ends here, including the secondary constructor and decoding.
     */
    init {
        // kind is a serialized property with a default, so decoded input can carry another value;
        // any kind but GAME throws IllegalArgumentException.
        require(kind == PcSourceKind.GAME)
        // Runs the slot validation on these values.
        PcGameSlot(gameId, box, slot, expectedHash)
    }

    /** Creates this value from PcGameSlot; the source must already be valid. */
    constructor(source: PcGameSlot) : this(
        gameId = source.gameId,
        box = source.box,
        slot = source.slot,
        expectedHash = source.expectedHash
    )
}
