package dev.renvaro.android.events

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.renvaro.android.network.PcGame

/** Click handler that selects the given game in the store. */
@Composable
private fun selectGameAction(store: EventStore, game: PcGame): () -> Unit = remember(store, game.id) {
    { store.selectGame(game.id) }
}
