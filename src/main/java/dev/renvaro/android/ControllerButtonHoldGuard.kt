/*
 * Detects a reserved button pressed while a first button is held. keyDown of the first button
 * records its time, and keyDown of the reserved button returns true within holdTimeoutMillis of
 * that press. Releasing the first button, a late press or an out-of-order event time clears the
 * hold.
 */
package dev.renvaro.android

internal class ControllerButtonHoldGuard(
    private val firstButton: Int,
    private val reservedFollowingButton: Int,
    private val holdTimeoutMillis: Long = 3_000L
) {
    private var firstButtonDownAtMillis: Long? = null

    init {
        require(holdTimeoutMillis > 0L) { "holdTimeoutMillis must be positive" }
    }

    fun keyDown(keyCode: Int, eventTimeMillis: Long): Boolean {
        if (keyCode == firstButton) {
            firstButtonDownAtMillis = eventTimeMillis
            return false
        }

        val firstDownAt = firstButtonDownAtMillis
        // With the 3,000 ms default and the first press at 1,000, a reserved press at 3,900
        // returns true, while one at 4,100 resets and returns false.
        if (firstDownAt == null || eventTimeMillis < firstDownAt ||
            eventTimeMillis - firstDownAt > holdTimeoutMillis
        ) {
            reset()
            return false
        }
        return keyCode == reservedFollowingButton
    }

    fun keyUp(keyCode: Int) {
        if (keyCode == firstButton) reset()
    }

    fun reset() {
        firstButtonDownAtMillis = null
    }
}
