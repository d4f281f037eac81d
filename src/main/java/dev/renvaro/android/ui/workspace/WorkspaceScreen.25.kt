package dev.renvaro.android.ui.workspace

import android.content.ClipData
import android.content.ClipDescription
import android.view.View
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastFirstOrNull
import dev.renvaro.android.workspace.DropTarget
import dev.renvaro.android.workspace.WorkspaceStore
import kotlin.math.abs

internal fun Modifier.pcDragSource(
    key: String,
    onClick: () -> Unit,
    onDragStart: () -> Unit
): Modifier = dragAndDropSource(
    drawDragDecoration = {
        drawCircle(Color(0xE62359B7), radius = size.minDimension * 0.34f)
        drawCircle(Color.White, radius = size.minDimension * 0.10f)
    }
) {
    detectTapGestures(
        onLongPress = {
            onDragStart()
            startTransfer(
                DragAndDropTransferData(
                    clipData = ClipData.newPlainText("RenvaRo Pokémon", key),
                    flags = View.DRAG_FLAG_GLOBAL
                )
            )
        },
        onTap = { onClick() }
    )
}

internal fun horizontalBoxSwipeDirection(
    deltaX: Float,
    deltaY: Float,
    minimumDistance: Float,
    axisDominance: Float = 1.2f
): HorizontalBoxSwipeDirection? {
    val horizontalDistance = abs(deltaX)
    // A swipe needs the minimum distance and at least 1.2 times the vertical distance. For
    // example, deltaX 50 and deltaY 40 passes because 50 >= 48.
    if (horizontalDistance < minimumDistance || horizontalDistance < abs(deltaY) * axisDominance) {
        return null
    }
    // Moving the finger right goes to the previous box.
    return if (deltaX > 0f) {
        HorizontalBoxSwipeDirection.PREVIOUS
    } else {
        HorizontalBoxSwipeDirection.NEXT
    }
}

private suspend fun AwaitPointerEventScope.horizontalBoxSwipeGesture(
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    // The down is accepted even if a child consumed it, so swipes still start on tappable tiles.
    val down = awaitFirstDown(requireUnconsumed = false)
    val movementSlop = viewConfiguration.touchSlop
    var totalX = 0f
    var totalY = 0f
    var handled = false
    while (!handled) {
        val allChanges = awaitPointerEvent(PointerEventPass.Main).changes
        // Only the first pointer is followed. If it lifts or disappears, the gesture ends with no
        // callback.
        val trackedChange = allChanges.fastFirstOrNull { it.id == down.id }
        if (trackedChange == null) {
            break
        } else {
            val change = trackedChange
            if (!change.pressed) break
            val delta = change.positionChange()
            totalX += delta.x
            totalY += delta.y
            if (abs(totalX) >= movementSlop) {
                when {
                    totalX >= movementSlop && totalX >= abs(totalY) * 1.2f -> {
                        handled = true
                        change.consume()
                        // Every change is consumed so no other handler also reacts to this move.
                        allChanges.forEach { it.consume() }
                        onPrevious()
                    }
                    totalX <= -movementSlop && -totalX >= abs(totalY) * 1.2f -> {
                        handled = true
                        change.consume()
                        allChanges.forEach { it.consume() }
                        onNext()
                    }
                    // Once vertical travel passes the slop, tracking stops without consuming,
                    // leaving the movement to other handlers.
                    abs(totalY) > movementSlop -> break
                }
            }
        }
    }
}

internal fun Modifier.horizontalBoxSwipe(
    enabled: Boolean,
    gestureResetKey: Any?,
    onPrevious: () -> Unit,
    onNext: () -> Unit
): Modifier {
    if (!enabled) return this

    return pointerInput(enabled, gestureResetKey, onPrevious, onNext) {
        awaitEachGesture {
            horizontalBoxSwipeGesture(
                onPrevious = onPrevious,
                onNext = onNext
            )
        }
    }
}

@Composable
private fun Modifier.pcDropTarget(target: DropTarget, store: WorkspaceStore, enabled: Boolean): Modifier {
    val callback = remember(target.key, enabled, store) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                if (!enabled) return false
                val dragEvent = event.toAndroidDragEvent()
                val clipData = dragEvent.clipData ?: return false
                // Only a single plain-text item is accepted, and the store must agree to carry
                // that key before a drop is requested.
                if (clipData.itemCount != 1) return false
                val pokemonKey = clipData.getItemAt(0).text?.toString() ?: return false
                if (!store.carryByKey(pokemonKey)) return false

                store.requestDrop(target)
                return true
            }
        }
    }
    val shouldStart = remember(enabled) {
        { event: DragAndDropEvent ->
            enabled && event.mimeTypes().contains(ClipDescription.MIMETYPE_TEXT_PLAIN)
        }
    }
    return dragAndDropTarget(shouldStartDragAndDrop = shouldStart, target = callback)
}

private fun Modifier.consumePointerInput(): Modifier =
    pointerInput(Unit) {
        awaitEachGesture {
            do {
                // The Initial pass consumes events before children see them, until every pointer
                // is released.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { it.consume() }
            } while (event.changes.any { it.pressed })
        }
    }

internal fun Modifier.focusOnHover(onFocused: () -> Unit): Modifier =
    pointerInput(onFocused) {
        awaitPointerEventScope {
            while (true) {
                // This fires on every move event and runs until the modifier leaves composition.
                val event = awaitPointerEvent(PointerEventPass.Final)
                if (event.type == PointerEventType.Move) {
                    onFocused()
                }
            }
        }
    }

fun fittedGridWidth(
    maxWidth: Dp,
    maxHeight: Dp,
    columns: Int,
    itemCount: Int,
    fitEntireBox: Boolean = false
): Dp {
    val maximumBoxWidth = if (columns <= 5) 500.dp else 560.dp
    if (!fitEntireBox) return minOf(maxWidth, maximumBoxWidth)
    // Zero items or columns count as one, so an empty box still gets one row and never divides by
    // zero. For example, 30 items in 6 columns give 5 rows.
    val rows = kotlin.math.ceil(itemCount.coerceAtLeast(1).toDouble() / columns.coerceAtLeast(1)).toInt()
    val spacing = 6.dp
    // Width at which all rows of square tiles fit into the available height.
    val tileHeight = (maxHeight - spacing * (rows - 1)).coerceAtLeast(0.dp) / rows
    // With maxHeight 400.dp and 5 rows, each tile is (400 - 24) / 5 = 75.2.dp, so 6 columns need
    // 75.2 * 6 + 30 = 481.2.dp, which is under the 560.dp cap.
    val boxHeightLimitedWidth = tileHeight * columns + spacing * (columns - 1)
    return minOf(maxWidth, maximumBoxWidth, boxHeightLimitedWidth)
}
