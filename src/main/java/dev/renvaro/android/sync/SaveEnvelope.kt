/*
 * Pairs a save's logical bytes with trailing suffix bytes for rejoining.
 */
package dev.renvaro.android.sync

data class SaveEnvelope(
    val logicalBytes: ByteArray,
    val suffixBytes: ByteArray,
) {
    fun materialize(logicalOutput: ByteArray): ByteArray {
        require(logicalOutput.size == logicalBytes.size) { "Logical save output size changed unexpectedly." }
        // Both branches return a new array, never the caller's input.
        return when {
            suffixBytes.isEmpty() -> logicalOutput.copyOf()
            else -> logicalOutput + suffixBytes
        }
    }
}
