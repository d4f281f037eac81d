/*
 * Animates the game list so the selected index scrolls into view.
 */
package dev.renvaro.android.events

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun ScrollToSelectedGame(
    gameListState: LazyListState,
    selectedGameIndex: Int,
) {
    // The effect is keyed on the index. A new index cancels any scroll still running and starts a
    // fresh one, while recomposing with the same index starts nothing.
    LaunchedEffect(selectedGameIndex) {
        gameListState.animateScrollToItem(selectedGameIndex)
    }
}
