package dev.renvaro.android.ui.guide

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Keeps pointer events from reaching the content behind the overlay.
internal val GuideEncounterDetailsOverlayPointerInput = PointerInputEventHandler {
    awaitPointerEventScope {
        // The loop never returns, so the handler runs until it is cancelled.
        while (true) {
            awaitPointerEvent()
        }
    }
}
