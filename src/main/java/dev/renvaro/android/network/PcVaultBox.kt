/*
 * A serializable Cloud PC box whose init rejects a blank id or name, a negative position, zero
 * slots, or repeated or out-of-range reserved slots.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcVaultBox(
    val id: String,
    val name: String,
    val position: Int,
    val slotsPerBox: Int = 30,
    val reservedSlots: List<Int> = emptyList()
) {
    init {
        require(id.isNotBlank()) { "A Cloud PC box ID is required." }
        require(name.isNotBlank()) { "A Cloud PC box name is required." }
        require(position >= 0) { "A Cloud PC box position cannot be negative." }
        require(slotsPerBox > 0) { "A Cloud PC box must contain at least one slot." }
        // With the default 30 slots, valid reserved indexes run 0 to 29, so listOf(3, 3) or
        // listOf(30) throws IllegalArgumentException.
        require(reservedSlots.distinct().size == reservedSlots.size && reservedSlots.all { it in 0 until slotsPerBox }) {
            "Cloud PC reserved slots must be unique valid box coordinates."
        }
    }
}
