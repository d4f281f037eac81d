/*
 * Holds a move to learn and an optional one to forget, both limited to IDs 1 through 65535, and a
 * null forgotten move passes.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcMoveLearning(
    val moveId: Int,
    val forgetMoveId: Int? = null,
) {
    init {
        require(moveId in 1..65_535) {
            "A valid move to learn is required."
        }
        require(forgetMoveId == null || forgetMoveId in 1..65_535) {
            "A forgotten move must be a valid move."
        }
    }
}
