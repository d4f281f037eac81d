/*
 * Pins the timing of ControllerHeldDirectionRepeater on the virtual clock of a TestScope. A press
 * emits at once with repeated false, then repeats at 260 ms and every 70 ms after that until
 * release. The DPAD and ANALOG sources keep separate holds. emitted records each callback as
 * source, command and the repeated flag. The last test checks ControllerInputMapper.mapMotionAxes
 * on its own.
 */
package dev.renvaro.android.controller

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Test

/** The held-direction rules the controller navigation rests on. */
@OptIn(ExperimentalCoroutinesApi::class)
class ControllerHeldDirectionRepeaterTest {
    /**
     * Delays in this scope advance only through advanceTimeBy or runCurrent, so repeat times land
     * on exact milliseconds.
     */
    private val scope = TestScope()
    private val emitted = mutableListOf<Triple<ControllerDirectionSource, ControllerCommand, Boolean>>()
    private val repeater = ControllerHeldDirectionRepeater(scope, onDirection = { source, command, repeated ->
        emitted += Triple(source, command, repeated)
    })

    @Test
    fun aHeldDirectionRepeatsAndStopsOnRelease() {
        // repeatCount 0 marks the first key-down of a physical press.
        repeater.onDpadKeyDown(ControllerCommand.DOWN, repeatCount = 0)
        // runCurrent runs the immediate first emission without moving the clock.
        scope.runCurrent()
        assertEquals(listOf(Triple(ControllerDirectionSource.DPAD, ControllerCommand.DOWN, false)), emitted)

        // 260 ms initial delay, then every 70 ms: repeats at 260, 330 and 400.
        scope.advanceTimeBy(401)
        assertEquals(listOf(false, true, true, true), emitted.map { it.third })

        repeater.onDpadKeyUp(ControllerCommand.DOWN)
        // After the release, a full second passes and the count stays at 4, so the repeat job has
        // stopped.
        scope.advanceTimeBy(1_000)
        assertEquals(4, emitted.size)
    }

    @Test
    fun androidsOwnKeyRepeatsAndAStaleReleaseDoNotDisturbTheHold() {
        repeater.onDpadKeyDown(ControllerCommand.UP, repeatCount = 0)
        // repeatCount 1 is Android's own key repeat. It neither emits nor restarts the timer, and
        // the release of DOWN while UP is held is ignored.
        repeater.onDpadKeyDown(ControllerCommand.UP, repeatCount = 1)
        repeater.onDpadKeyUp(ControllerCommand.DOWN)
        // By 261 ms exactly one repeat has fired, at 260. That means the hold still counts from
        // the first key-down.
        scope.advanceTimeBy(261)
        assertEquals(listOf(false, true), emitted.map { it.third })
        // Cancels the pending repeat jobs so nothing is left scheduled in the scope.
        repeater.reset()
    }

    @Test
    fun theStickHoldsApartFromTheDpadAndRestartsOnlyOnANewDirection() {
        repeater.onDpadKeyDown(ControllerCommand.LEFT, repeatCount = 0)
        // The stick starts its own hold at time 0, alongside the d-pad's.
        repeater.updateAnalog(ControllerCommand.RIGHT)
        // Many motion events of one unchanged direction keep the stick's first hold.
        scope.advanceTimeBy(200)
        // If this second RIGHT restarted the hold at 200 ms, the stick's repeat would come at 460,
        // not inside the 261 ms checked below.
        repeater.updateAnalog(ControllerCommand.RIGHT)
        scope.advanceTimeBy(61)
        // Both sources repeat at 260 ms, and the d-pad comes first, in the order the holds were
        // started.
        assertEquals(
            listOf(
                Triple(ControllerDirectionSource.DPAD, ControllerCommand.LEFT, false),
                Triple(ControllerDirectionSource.ANALOG, ControllerCommand.RIGHT, false),
                Triple(ControllerDirectionSource.DPAD, ControllerCommand.LEFT, true),
                Triple(ControllerDirectionSource.ANALOG, ControllerCommand.RIGHT, true),
            ),
            emitted,
        )
        // Centring the stick stops only the stick.
        repeater.updateAnalog(null)
        emitted.clear()
        // The clock moves from 261 to 331 ms, which covers only the d-pad's repeat at 330.
        scope.advanceTimeBy(70)
        assertEquals(listOf(Triple(ControllerDirectionSource.DPAD, ControllerCommand.LEFT, true)), emitted)
        repeater.reset()
    }

    @Test
    fun theHatOutranksTheStickAndSmallDriftIsNoCommand() {
        // A hat pushed up wins over a stick pushed fully right.
        assertEquals(ControllerCommand.UP, ControllerInputMapper.mapMotionAxes(hatX = 0f, hatY = -1f, stickX = 1f, stickY = 0f))
        // With no hat input and the stick's x at 0.9 against y at 0.3, the result is RIGHT.
        assertEquals(ControllerCommand.RIGHT, ControllerInputMapper.mapMotionAxes(hatX = 0f, hatY = 0f, stickX = 0.9f, stickY = 0.3f))
        assertEquals(null, ControllerInputMapper.mapMotionAxes(hatX = 0.2f, hatY = 0f, stickX = 0.5f, stickY = -0.5f))
    }
}
