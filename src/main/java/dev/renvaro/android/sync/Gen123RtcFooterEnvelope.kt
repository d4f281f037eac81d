/*
 * Splits a raw save file into logical core bytes and a trailing footer by testing its size against
 * core sizes picked from the game code. The object keeps no state; each capture call returns a
 * SaveEnvelope with the footer in suffixBytes.
 */
package dev.renvaro.android.sync

object Gen123RtcFooterEnvelope {
    private const val GEN_1_2_INTERNATIONAL_SIZE = 0x8000
    private const val GEN_2_JAPANESE_SIZE = 0x10000
    private const val GEN_3_SIZE = 0x20000

    private val generationOneCodes = setOf("RED", "BLUE", "YELLOW")
    private val generationTwoCodes = setOf("GOLD", "SILVER", "CRYSTAL")
    private val generationThreeCodes = setOf("RUBY", "SAPPHIRE", "EMERALD", "FIRERED", "LEAFGREEN")

    fun capture(gameCode: String, physicalBytes: ByteArray): SaveEnvelope {
        // The code is trimmed and uppercased, so " ruby " matches; an unknown code gives no sizes
        // and the whole file stays logical.
        val expectedCores = when (gameCode.trim().uppercase()) {
            in generationOneCodes -> intArrayOf(GEN_1_2_INTERNATIONAL_SIZE)
            in generationTwoCodes -> intArrayOf(GEN_1_2_INTERNATIONAL_SIZE, GEN_2_JAPANESE_SIZE)
            in generationThreeCodes -> intArrayOf(GEN_3_SIZE)
            else -> intArrayOf()
        }
        // Sizes are tried in order: a 0x10007-byte GOLD file fails 0x8000 (remainder 0x8007) but
        // matches 0x10000 with a 7-byte footer. A file shorter than the core gives a negative
        // remainder, never a footer.
        val coreOffset = expectedCores
            .firstOrNull { physicalBytes.size == it || isRtcFooterSize(physicalBytes.size - it) }
            ?: physicalBytes.size
        // An exact core size, or no match, leaves the suffix empty.
        if (coreOffset == physicalBytes.size) return SaveEnvelope(physicalBytes, ByteArray(0))
        return SaveEnvelope(
            logicalBytes = physicalBytes.copyOfRange(0, coreOffset),
            suffixBytes = physicalBytes.copyOfRange(coreOffset, physicalBytes.size),
        )
    }

    // A footer is either 7 bytes or an even size from 12 to 48 bytes.
    private fun isRtcFooterSize(size: Int): Boolean =
        size == 7 ||
        (size in 12 until 49 &&
            size % 2 == 0)
}
