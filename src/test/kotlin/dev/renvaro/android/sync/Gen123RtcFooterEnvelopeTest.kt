/*
 * Checks Gen123RtcFooterEnvelope. capture splits a save into logical bytes and a trailing suffix
 * according to the game code and file size. materialize appends that suffix to new output, which
 * must be exactly the logical size. The save helper fills bytes with it % 251, so the sliced
 * ranges compare meaningfully.
 */
package dev.renvaro.android.sync

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class Gen123RtcFooterEnvelopeTest {
    private fun save(size: Int) = ByteArray(size) { (it % 251).toByte() }

    @Test
    fun aClockFooterIsSplitOffAndPutBackAfterTheOutput() {
        val physical = save(0x20000 + 16)
        val envelope = Gen123RtcFooterEnvelope.capture("emerald", physical)
        assertEquals(0x20000, envelope.logicalBytes.size)
        // The suffix is everything past 0x20000, here the last 16 bytes.
        assertArrayEquals(physical.copyOfRange(0x20000, physical.size), envelope.suffixBytes)

        val output = ByteArray(0x20000) { 7 }
        // The result is the new output followed by the suffix captured from the original file.
        assertArrayEquals(output + envelope.suffixBytes, envelope.materialize(output))
    }

    @Test
    fun generationTwoTakesTheFirstCoreSizeThatLeavesAFooter() {
        // Each case splits at the core size, leaving the rest as the suffix. For example, 0x8000 +
        // 44 bytes gives 0x8000 logical bytes and a 44-byte suffix, and RED with 7 extra bytes
        // splits at 0x8000 too.
        assertEquals(0x8000, Gen123RtcFooterEnvelope.capture("CRYSTAL", save(0x8000 + 44)).logicalBytes.size)
        assertEquals(0x10000, Gen123RtcFooterEnvelope.capture("GOLD", save(0x10000 + 48)).logicalBytes.size)
        assertEquals(0x8000, Gen123RtcFooterEnvelope.capture("RED", save(0x8000 + 7)).logicalBytes.size)
    }

    @Test
    fun noFooterMatchKeepsTheWholeFileAsTheLogicalSave() {
        for ((code, size) in listOf("RUBY" to 0x20000 + 13, "RUBY" to 0x20000 + 50, "BLACK" to 0x80000 + 16, "RED" to 0x8000)) {
            val physical = save(size)
            val envelope = Gen123RtcFooterEnvelope.capture(code, physical)
            // assertSame requires the very same array, not a copy, when no split applies. The
            // cases are RUBY with 13 or 50 extra bytes, BLACK at 0x80000 + 16, and RED at exactly
            // 0x8000.
            assertSame(physical, envelope.logicalBytes)
            assertEquals(0, envelope.suffixBytes.size)
        }
    }

    @Test
    fun anOutputOfAnotherSizeIsRefused() {
        val envelope = Gen123RtcFooterEnvelope.capture("FIRERED", save(0x20000 + 16))
        // An output one byte shorter than the 0x20000 logical size is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { envelope.materialize(ByteArray(0x20000 - 1)) }
    }
}
