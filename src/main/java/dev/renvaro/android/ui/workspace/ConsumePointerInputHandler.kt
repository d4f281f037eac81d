package dev.renvaro.android.ui.workspace

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Swallows every pointer change so nothing underneath receives the input.
private val consumePointerInputHandler: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Never returns on its own; it ends only when the pointer input coroutine is cancelled.
        while (true) {
            awaitPointerEvent().changes.forEach { change -> change.consume() }
        }
    }
}
