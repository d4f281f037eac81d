/*
 * Tracks one pointer from its first down and calls onPrevious or onNext when it lifts after a
 * mostly horizontal drag. The axis is fixed once movement passes the touch slop. A vertical start
 * ends the gesture at once, while a horizontal one consumes that pointer's moves from then on.
 * horizontalBoxSwipeDirection picks the callback, if any, from the summed deltas.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.awaitHorizontalBoxSwipe(
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // Listening on the Initial pass without requiring an unconsumed down lets this see the touch
    // even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val pointerId = down.id
    val touchSlop = viewConfiguration.touchSlop
    // For example, a slop of 8px at density 2 gives max(16, 96) = 96px.
    val swipeDistance = max(touchSlop * 2f, 48.dp.toPx())
    var totalX = 0f
    var totalY = 0f
    var horizontal = false
    var cancelled = false

    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // If the tracked pointer is missing from an event, the gesture ends with no callback.
        val change = event.changes.firstOrNull { it.id == pointerId } ?: return

        if (change.changedToUpIgnoreConsumed()) {
            if (!cancelled && horizontal) {
                when (horizontalBoxSwipeDirection(totalX, totalY, swipeDistance)) {
                    HorizontalBoxSwipeDirection.PREVIOUS -> onPrevious()
                    HorizontalBoxSwipeDirection.NEXT -> onNext()
                    null -> Unit
                }
            }
            return
        }

        val delta = change.positionChangeIgnoreConsumed()
        totalX += delta.x
        totalY += delta.y
        // The direction is decided once, as soon as the pointer moves past the touch slop.
        if (!horizontal && !cancelled && (abs(totalX) >= touchSlop || abs(totalY) >= touchSlop)) {
            // X must exceed Y by more than 20%, so totalX 12 with totalY 10 gives 12 > 12, which
            // is false and cancels.
            horizontal = abs(totalX) > abs(totalY) * 1.2f
            cancelled = !horizontal
        }
        if (horizontal) change.consume()
        if (cancelled) return
    }
}
