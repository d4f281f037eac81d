/*
 * Draws the toolbar button for adding a game. It shows as selected when the UI state reports the
 * ADD_GAME quick action, and clicking it records that action in the store and then calls
 * onAddGame.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.renvaro.android.saves.GameSaveQuickAction
import dev.renvaro.android.saves.GameSavesUiState
import dev.renvaro.android.saves.GameSavesUiStore

@Composable
internal fun LazyItemScope.GameSavesAddGameQuickAction(
    state: GameSavesUiState,
    store: GameSavesUiStore,
    onAddGame: () -> Unit,
) {
    GameSavesToolbarButton(
        label = "Add Game",
        icon = Icons.Default.Add,
        selected = state.isQuickActionSelected(GameSaveQuickAction.ADD_GAME),
        onClick = remember(store, onAddGame) {
            {
                // The store receives the enum's ordinal, not the enum, so reordering the
                // GameSaveQuickAction constants changes the index passed here.
                store.selectQuickAction(GameSaveQuickAction.ADD_GAME.ordinal)
                onAddGame()
            }
        },
    )
}
