/*
 * Turns held D-pad keys and analog stick positions into one immediate direction callback, then
 * repeated callbacks after an initial delay and at a fixed interval. Each
 * ControllerDirectionSource has its own HeldSource record holding the held direction, a generation
 * counter and the running repeat Job, and every read or write of it happens under one lock. hold()
 * starts a coroutine on the caller's scope, and that coroutine checks isStillHeld() before each
 * repeat. Release, stop and reset clear the record so the loop exits.
 */
package dev.renvaro.android.controller

import java.util.EnumMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Coroutine-backed held-key/held-stick repeater.
 * Each direction source keeps its own held state, so a D-pad hold and a stick
 * hold repeat independently without cancelling each other.
 */
class ControllerHeldDirectionRepeater(
    private val scope: CoroutineScope,
    private val initialDelayMillis: Long = DEFAULT_INITIAL_DELAY_MILLIS,
    private val repeatIntervalMillis: Long = DEFAULT_REPEAT_INTERVAL_MILLIS,
    private val onDirection: (source: ControllerDirectionSource, command: ControllerCommand, repeated: Boolean) -> Unit,
) {

    /**
     * Guards every HeldSource field, which is touched both by callers' threads and by repeat
     * coroutines.
     */
    private val lock = Any()
    /**
     * Pre-filled with one record per source, so getValue() never fails for a valid source.
     */
    private val heldSources = EnumMap<ControllerDirectionSource, HeldSource>(ControllerDirectionSource::class.java).apply {
        ControllerDirectionSource.entries.forEach { put(it, HeldSource()) }
    }

    init {
        require(initialDelayMillis >= 0) { "Initial repeat delay cannot be negative." }
        require(repeatIntervalMillis > 0) { "Repeat interval must be positive." }
    }

    fun onDpadKeyDown(direction: ControllerCommand, repeatCount: Int) {
        require(direction.isDirectional) { "Only directional commands can repeat." }
        require(repeatCount >= 0) { "Android key repeat count cannot be negative." }
        // Android reports repeatCount > 0 for its own auto-repeat of a held
        // key; the coroutine started by hold() produces the repeats instead.
        if (repeatCount > 0) return
        // Passing true means a fresh key-down in the direction already held still restarts the
        // delay and emits again.
        hold(ControllerDirectionSource.DPAD, direction, restartSameDirection = true)
    }

    fun onDpadKeyUp(direction: ControllerCommand) {
        require(direction.isDirectional) { "Only directional commands can repeat." }
        releaseIfMatching(ControllerDirectionSource.DPAD, direction)
    }

    fun updateAnalog(direction: ControllerCommand?) {
        require(direction == null || direction.isDirectional) { "Only directional commands can repeat." }
        // A null direction means the stick is back inside the dead zone, so the analog hold ends.
        if (direction == null) stop(ControllerDirectionSource.ANALOG)
        else hold(ControllerDirectionSource.ANALOG, direction, restartSameDirection = false)
    }

    /**
     * Clears the source whatever direction it holds, unlike releaseIfMatching().
     */
    fun stop(source: ControllerDirectionSource) {
        synchronized(lock) { heldSources.getValue(source).clearHeldState() }
    }

    fun reset() {
        synchronized(lock) { heldSources.values.forEach { it.clearHeldState() } }
    }

    private fun hold(
        source: ControllerDirectionSource,
        direction: ControllerCommand,
        restartSameDirection: Boolean,
    ) {
        val shouldEmit = synchronized(lock) {
            val held = heldSources.getValue(source)
            // Analog updates repeat the same direction on every motion event, so a match is
            // ignored to keep the running repeat timing intact.
            if (!restartSameDirection && held.direction == direction) return@synchronized false
            held.repeatJob?.cancel()
            // Bumping the generation makes an older loop's isStillHeld() fail, even if that loop
            // already passed its cancellation point.
            held.generation += 1
            val generation = held.generation
            held.direction = direction
            // With the defaults, the repeats fire at about 260 ms, 330 ms, 400 ms and so on after
            // the press, each with repeated = true.
            held.repeatJob = scope.launch(start = CoroutineStart.LAZY) {
                delay(initialDelayMillis)
                while (isActive && isStillHeld(source, direction, generation)) {
                    onDirection(source, direction, true)
                    delay(repeatIntervalMillis)
                }
            }.also(Job::start)
            true
        }
        // The first, non-repeated callback runs outside the lock, so the lock is not held while it
        // executes.
        if (shouldEmit) onDirection(source, direction, false)
    }

    private fun releaseIfMatching(
        source: ControllerDirectionSource,
        direction: ControllerCommand,
    ) {
        synchronized(lock) {
            val held = heldSources.getValue(source)
            // A key-up for a direction other than the held one is ignored; e.g. UP down, DOWN
            // down, UP up keeps DOWN repeating.
            if (held.direction == direction) held.clearHeldState()
        }
    }

    private fun isStillHeld(
        source: ControllerDirectionSource,
        direction: ControllerCommand,
        generation: Long,
    ): Boolean = synchronized(lock) {
        val held = heldSources.getValue(source)
        // The generation check catches a re-hold of the same direction, which would otherwise let
        // the old loop keep running.
        held.direction == direction && held.generation == generation
    }

    /**
     * Also bumps the generation, so a loop that was not yet cancelled stops at its next check.
     */
    private fun HeldSource.clearHeldState() {
        direction = null
        generation += 1
        repeatJob?.cancel()
        repeatJob = null
    }

    private data class HeldSource(
        var direction: ControllerCommand? = null,
        var generation: Long = 0L,
        var repeatJob: Job? = null,
    )

    companion object {
        /**
         * Values in milliseconds.
         */
        const val DEFAULT_INITIAL_DELAY_MILLIS = 260L
        const val DEFAULT_REPEAT_INTERVAL_MILLIS = 70L
    }
}
