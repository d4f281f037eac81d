/*
 * Serializable event reward whose construction rejects blank names and non-positive quantities.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class EventReward(
    val itemId: Int? = null,
    val name: String,
    val quantity: Int,
) {
    /**
     * For example, quantity 0 throws IllegalArgumentException.
     */
    init {
        require(name.isNotBlank()) { "An event reward name is required." }
        require(quantity > 0) { "An event reward quantity must be positive." }
    }
}
