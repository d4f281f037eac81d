package dev.renvaro.android.ui.workspace

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

// Calls onFocused each time the pointer enters the element.
private fun focusOnHoverLoop(
    onFocused: () -> Unit
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        val event = awaitPointerEvent()
        // Enter fires once per entry, so moving inside the element doesn't call onFocused again.
        if (event.type == PointerEventType.Enter) {
            onFocused()
        }
    }
}
