/*
 * Turns a controller's vertical analog axis into either smooth per-frame scrolling of a Compose
 * scrollable or discrete stepped navigation. Each composable claims vertical ownership with a
 * per-controller token while enabled and releases it on dispose. It then waits until the axis is
 * deflected and its token is the active owner. Scrolling calls scrollBy once per frame with a
 * delta scaled by elapsed frame time, while navigation emits ±1 steps spaced by an interval that
 * shrinks as deflection grows.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalDensity
import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.controller.controllerAnalogScrollDeltaPx
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Navigation step spacing runs from the slow interval at near-zero deflection down to the fast
 * interval at full deflection.
 */
private const val CONTROLLER_NAVIGATION_FAST_INTERVAL_MILLIS = 55L
private const val CONTROLLER_NAVIGATION_SLOW_INTERVAL_MILLIS = 180L
/**
 * Converted to pixels by screen density below; at density 2.0 this gives 2400 px per second.
 */
private const val CONTROLLER_SCROLL_MAX_SPEED_DP_PER_SECOND = 1200f

@Composable
fun ControllerAnalogScrollEffect(
	controller: ControllerAnalogScroll,
	enabled: Boolean = true,
	scrollableState: ScrollableState,
) {
	// Keyed on the controller, so the token keeps its identity across recompositions and changes
	// only when the controller does.
	val ownerToken = remember(controller) { Any() }
	val maxSpeedPxPerSecond = LocalDensity.current.density * CONTROLLER_SCROLL_MAX_SPEED_DP_PER_SECOND

	DisposableEffect(controller, ownerToken, enabled) {
		if (enabled) controller.claimVertical(ownerToken)
		onDispose {
			if (enabled) controller.releaseVertical(ownerToken)
		}
	}

	LaunchedEffect(controller, ownerToken, enabled, scrollableState, maxSpeedPxPerSecond) {
		if (!enabled) return@LaunchedEffect
		supervisorScope {
			while (currentCoroutineContext().isActive) {
				// Combined with the ownership epoch so an ownership change re-emits even when
				// the axis value itself is unchanged.
				combine(controller.verticalAxis, controller.ownershipEpoch) { axis, _ -> axis }
					.first { axis -> abs(axis) > 0f && controller.isActiveVerticalOwner(ownerToken) }

				// The inner loop ends as soon as the axis returns to zero or ownership moves,
				// which also ends the scroll session so other input can mutate the state.
				val activeLoop = launch {
					scrollableState.scroll(MutatePriority.UserInput) {
						// The first frame only sets a baseline, so the first delta covers one
						// frame interval rather than an arbitrary span.
						var previousFrameNanos = withFrameNanos { it }
						while (currentCoroutineContext().isActive && abs(controller.verticalAxis.value) > 0f && controller.isActiveVerticalOwner(ownerToken)) {
							val frameNanos = withFrameNanos { it }
							val delta = controllerAnalogScrollDeltaPx(
								normalizedAxis = controller.verticalAxis.value,
								maxSpeedPxPerSecond = maxSpeedPxPerSecond,
								elapsedNanos = frameNanos - previousFrameNanos,
							)
							if (delta != 0f) scrollBy(delta)
							previousFrameNanos = frameNanos
						}
					}
				}
				activeLoop.join()
				if (abs(controller.verticalAxis.value) > 0f && controller.isActiveVerticalOwner(ownerToken)) {
					// Still deflected and owned after the scroll ended: let one frame pass
					// before waiting for the next trigger.
					withFrameNanos { }
				}
			}
		}
	}
}

@Composable
fun ControllerAnalogNavigationEffect(
	controller: ControllerAnalogScroll,
	enabled: Boolean = true,
	onStep: (Int) -> Unit,
) {
	val ownerToken = remember(controller) { Any() }
	// Lets the long-running effect call the newest lambda without restarting, since onStep is not
	// an effect key.
	val currentOnStep by rememberUpdatedState(onStep)

	DisposableEffect(controller, ownerToken, enabled) {
		if (enabled) controller.claimVertical(ownerToken)
		onDispose {
			if (enabled) controller.releaseVertical(ownerToken)
		}
	}

	LaunchedEffect(controller, ownerToken, enabled) {
		if (!enabled) return@LaunchedEffect
		runControllerAnalogNavigation(
			verticalAxis = controller.verticalAxis,
			onStep = { step -> currentOnStep(step) },
			ownershipEpoch = controller.ownershipEpoch,
			active = { controller.isActiveVerticalOwner(ownerToken) },
		)
	}
}

/**
 * Waits for a deflection while active, then steps repeatedly until the axis centres or active()
 * turns false, and waits again. Without an epoch, ownership changes cannot re-trigger the wait.
 */
internal suspend fun runControllerAnalogNavigation(
	verticalAxis: StateFlow<Float>,
	onStep: (Int) -> Unit,
	ownershipEpoch: StateFlow<Long>? = null,
	active: () -> Boolean = { true },
) {
	// With an ownership epoch, an ownership change re-emits the current axis value.
	val navigationInput = ownershipEpoch
		?.let { epoch -> combine(verticalAxis, epoch) { axis, _ -> axis } }
		?: verticalAxis
	currentCoroutineContext().isActive || return
	navigationInput.first { axis -> abs(axis) > 0f && active() }
	while (currentCoroutineContext().isActive) {
		while (currentCoroutineContext().isActive && active()) {
			// Read the axis afresh on each step so the cadence follows the latest value.
			val axis = verticalAxis.value
			if (abs(axis) == 0f) break
			onStep(if (axis > 0f) 1 else -1)
			// Sleeping after the step means the first step fires immediately on deflection.
			delay(controllerAnalogNavigationIntervalMillis(axis))
		}
		if (!currentCoroutineContext().isActive) return
		// Wait until the axis is deflected again while this caller is active.
		navigationInput.first { axis -> abs(axis) > 0f && active() }
	}
}

internal fun controllerAnalogNavigationIntervalMillis(normalizedAxis: Float): Long {
	// Non-finite input counts as zero and magnitude is clamped, e.g. -0.5 gives 180 - 125 × 0.5 =
	// 117.5, truncated to 117 ms; 2.0 clamps to 55 ms.
	val magnitude = abs(normalizedAxis.takeIf(Float::isFinite) ?: 0f).coerceIn(0f, 1f)
	return (
		CONTROLLER_NAVIGATION_SLOW_INTERVAL_MILLIS -
			(CONTROLLER_NAVIGATION_SLOW_INTERVAL_MILLIS - CONTROLLER_NAVIGATION_FAST_INTERVAL_MILLIS) * magnitude
		).toLong()
}
