/*
 * Scrolls a lazy list from the keyboard: Down and Up arrow presses launch an animated scroll of
 * 230 pixels forward or back on the given scope, and the event is reported as consumed.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeyScrollHandler(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so a press scrolls once; other events stay unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        val delta = when (event.key) {
            Key.DirectionDown -> 230f
            Key.DirectionUp -> -230f
            else -> return false
        }
        scope.launch { listState.animateScrollBy(delta) }
        return true
    }
}
