/*
 * Matches a fixed list of key codes pressed in order, each within interKeyTimeoutMillis of the
 * previous accepted press. keyDown returns true on the press that completes the list and then
 * starts over. A wrong key resets progress, but it can itself start a new attempt.
 */
package dev.renvaro.android

internal class ControllerButtonSequence(
    buttonSequence: List<Int>,
    private val interKeyTimeoutMillis: Long = 3_000L
) {
    /**
     * Copied, so later changes to the caller's list cannot change the sequence.
     */
    private val buttonSequence = buttonSequence.toList()
    private var nextButtonIndex = 0
    private var lastAcceptedEventTimeMillis: Long? = null

    init {
        require(this.buttonSequence.isNotEmpty()) {
            "buttonSequence must not be empty"
        }
        require(interKeyTimeoutMillis > 0L) {
            "interKeyTimeoutMillis must be positive"
        }
    }

    fun keyDown(keyCode: Int, eventTimeMillis: Long): Boolean {
        val lastEventTime = lastAcceptedEventTimeMillis
        if (lastEventTime != null &&
            (eventTimeMillis < lastEventTime ||
                eventTimeMillis - lastEventTime > interKeyTimeoutMillis)
        ) {
            reset()
        }

        // For the sequence [A, A, B], pressing A, A, then A resets on the mismatch; the third A
        // matches the first entry, which leaves progress at 1.
        if (keyCode != buttonSequence[nextButtonIndex]) {
            reset()
            if (keyCode != buttonSequence.first()) return false
        }

        nextButtonIndex += 1
        lastAcceptedEventTimeMillis = eventTimeMillis
        if (nextButtonIndex == buttonSequence.size) {
            reset()
            return true
        }
        return false
    }

    fun reset() {
        nextButtonIndex = 0
        lastAcceptedEventTimeMillis = null
    }
}
