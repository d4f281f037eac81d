package dev.renvaro.android.events

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Stateless, so one shared instance serves every backdrop. The loop ends only when its coroutine
 * is cancelled.
 */
internal object ModalBackdropPointerHandler : PointerInputEventHandler {
    // Keeps awaiting pointer events forever so touches on the backdrop go nowhere.
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
        while (true) awaitPointerEvent()
    }
}
