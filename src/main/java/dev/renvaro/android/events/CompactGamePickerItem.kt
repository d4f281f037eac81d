package dev.renvaro.android.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.PcGame

/**
 * One selectable game card in the compact picker row; selecting it is
 * disabled while a generation is staging.
 */
@Composable
internal fun LazyItemScope.CompactGamePickerItem(
    items: List<PcGame>,
    index: Int,
    state: EventUiState,
    store: EventStore
) {
    // The click lambda captures this game's id rather than the index, so it selects the same game
    // even if the list shifts.
    val game = items[index]
    // Selection is by id equality. The width is held between 170 and 210 dp.
    GameChoice(
        game,
        game.id == state.selectedGameId,
        game.id == state.selectedGameId,
        !state.staging,
        Modifier.widthIn(min = 170.dp, max = 210.dp),
        { store.selectGame(game.id) }
    )
}
