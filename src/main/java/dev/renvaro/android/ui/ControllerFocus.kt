/*
 * Helps controller navigation in Compose: a modifier draws a 3 dp border while its element holds
 * focus, and an effect asks a FocusRequester for initial focus.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import dev.renvaro.android.ui.theme.renvaRoColors

@Composable
fun Modifier.controllerFocusRing(
    shape: Shape,
    enabled: Boolean = true,
    color: Color = MaterialTheme.renvaRoColors.focusRing,
): Modifier {
    // Remembered per call site and set by the focus callback, so each focus change recomposes and
    // toggles the border.
    var focused by remember { mutableStateOf(false) }
    return onFocusChanged { focusState ->
        focused = focusState.isFocused
    }.then(
        if (enabled && focused) Modifier.border(3.dp, color, shape) else Modifier,
    )
}

@Composable
fun RequestInitialControllerFocus(
    requester: FocusRequester,
    enabled: Boolean = true,
) {
    // Keyed on both arguments, so changing the requester or switching enabled to true starts a new
    // attempt.
    LaunchedEffect(requester, enabled) {
        if (!enabled) return@LaunchedEffect

        // The target may not be attached yet; try again on the next few frames.
        repeat(3) {
            withFrameNanos { }
            // A thrown error counts as a failed request; after three failed frames the effect
            // gives up silently.
            if (runCatching { requester.requestFocus() }.getOrDefault(false)) {
                return@LaunchedEffect
            }
        }
    }
}
