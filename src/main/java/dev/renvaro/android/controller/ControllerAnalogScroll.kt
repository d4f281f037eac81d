package dev.renvaro.android.controller

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Thread-safe normalized vertical analog scroll intent, owned by the most recent claimant. */
class ControllerAnalogScroll {
    /**
     * Used as a stack compared by identity; the last entry is the active owner.
     */
    private val owners = mutableListOf<Any>()
    private val _verticalAxis = MutableStateFlow(0f)
    private val _ownershipEpoch = MutableStateFlow(0L)

    val verticalAxis: StateFlow<Float> = _verticalAxis.asStateFlow()
    internal val ownershipEpoch: StateFlow<Long> = _ownershipEpoch.asStateFlow()
    val hasVerticalOwner: Boolean
        @Synchronized get() = owners.isNotEmpty()

    @Synchronized
    fun claimVertical(owner: Any) {
        // Removing first moves a re-claiming owner to the top without leaving duplicates.
        owners.removeAll { it === owner }
        owners.add(owner)
        advanceOwnershipEpoch()
    }

    @Synchronized
    fun releaseVertical(owner: Any) {
        // The epoch only advances when the owner was actually present.
        if (owners.removeAll { it === owner }) {
            advanceOwnershipEpoch()
        }
        // With no owner left, the axis drops to zero so scrolling cannot continue unowned.
        if (owners.isEmpty()) {
            stop()
        }
    }

    @Synchronized
    fun isActiveVerticalOwner(owner: Any): Boolean {
        return owners.lastOrNull() === owner
    }

    @Synchronized
    fun updateVertical(rawAxis: Float) {
        // The axis is only forwarded while some scroll region has claimed it.
        _verticalAxis.value = if (owners.isEmpty()) 0f else normalizeControllerAnalogScrollAxis(rawAxis)
    }

    fun stop() {
        _verticalAxis.value = 0f
    }

    private fun advanceOwnershipEpoch() {
        // Wraps to zero instead of overflowing into negative values.
        _ownershipEpoch.value = if (_ownershipEpoch.value == Long.MAX_VALUE) 0L
            else _ownershipEpoch.value + 1L
    }
}

const val CONTROLLER_ANALOG_SCROLL_DEAD_ZONE = 0.18f
const val CONTROLLER_ANALOG_SCROLL_MAX_FRAME_NANOS = 50_000_000L

/** Forgives resting drift, rescales the remaining travel and leaves full deflection reachable. */
fun normalizeControllerAnalogScrollAxis(
    rawAxis: Float,
    deadZone: Float = CONTROLLER_ANALOG_SCROLL_DEAD_ZONE
): Float {
    require(deadZone >= 0f && deadZone < 1f) { "Analog scroll dead zone must be in [0, 1)." }
    // Non-finite input counts as rest, and out-of-range input is clamped to [-1, 1].
    val value = rawAxis.takeIf { it.isFinite() }?.coerceIn(-1f, 1f) ?: 0f
    val magnitude = abs(value)
    if (magnitude <= deadZone) return 0f
    // With dead zone 0.18, raw 0.59 gives (0.59 - 0.18) / 0.82 = 0.5, and raw 1 still gives 1.
    return sign(value) * ((magnitude - deadZone) / (1f - deadZone))
}

/**
 * Converts normalized axis travel and frame time into an offset delta. The power-curve response keeps
 * light deflection precise while pushing the top of the stick to [maxSpeedPxPerSecond].
 */
fun controllerAnalogScrollDeltaPx(
    normalizedAxis: Float,
    maxSpeedPxPerSecond: Float,
    elapsedNanos: Long,
    maxFrameNanos: Long = CONTROLLER_ANALOG_SCROLL_MAX_FRAME_NANOS
): Float {
    require(maxSpeedPxPerSecond >= 0f && maxSpeedPxPerSecond.isFinite()) {
        "Analog scroll speed must be finite and non-negative."
    }
    require(maxFrameNanos > 0L) { "Maximum frame duration must be positive." }
    val axis = normalizedAxis.takeIf { it.isFinite() }?.coerceIn(-1f, 1f) ?: return 0f
    // A zero or negative frame time produces no movement.
    if (axis == 0f || elapsedNanos <= 0L) return 0f
    // Keeps the sign; 0.5 deflection becomes about 0.33 of full speed.
    val curvedDeflection = sign(axis) * abs(axis).pow(1.6f)
    // A frame is capped at 50 ms, so at 1000 px/s a 200 ms stall moves 50 px rather than 200.
    return curvedDeflection * maxSpeedPxPerSecond * (elapsedNanos.coerceAtMost(maxFrameNanos) / 1_000_000_000f)
}

/**
 * Chooses the controller stick with the greatest squared magnitude. The left stick wins ties, and the
 * standard right stick wins ties against the alternate one; non-finite components count as zero.
 */
fun preferredControllerStick(
    leftX: Float,
    leftY: Float,
    standardRightX: Float,
    standardRightY: Float,
    alternateRightX: Float,
    alternateRightY: Float
): ControllerStickVector {
    val left = ControllerStickVector(leftX.finiteOrZero(), leftY.finiteOrZero())
    val standard = ControllerStickVector(standardRightX.finiteOrZero(), standardRightY.finiteOrZero())
    val alternate = ControllerStickVector(alternateRightX.finiteOrZero(), alternateRightY.finiteOrZero())
    return when {
        // Strict > against left gives left the tie; >= against alternate gives standard the tie.
        standard.magnitudeSquared > left.magnitudeSquared && standard.magnitudeSquared >= alternate.magnitudeSquared -> standard
        alternate.magnitudeSquared > left.magnitudeSquared -> alternate
        else -> left
    }
}

/**
 * Returns true when analog input should drive vertical scrolling: the vertical component is past
 * [deadZone] and at least as large as the horizontal one. Once already scrolling, scrolling continues
 * while the horizontal deflection stays within [deadZone].
 */
fun shouldRouteStickToVerticalScroll(
    stick: ControllerStickVector,
    wasScrolling: Boolean,
    deadZone: Float = CONTROLLER_ANALOG_SCROLL_DEAD_ZONE
): Boolean {
    val horizontal = abs(stick.x.finiteOrZero())
    val vertical = abs(stick.y.finiteOrZero())
    // Once scrolling, this keeps scrolling even if vertical falls inside the dead zone, as long as
    // horizontal stays inside it.
    return (vertical > deadZone && vertical >= horizontal) ||
        (wasScrolling && horizontal <= deadZone)
}

/**
 * Squared magnitude preserves ordering without a square root.
 */
private val ControllerStickVector.magnitudeSquared: Float
    get() = x * x + y * y

private fun Float.finiteOrZero(): Float = takeIf { it.isFinite() } ?: 0f
