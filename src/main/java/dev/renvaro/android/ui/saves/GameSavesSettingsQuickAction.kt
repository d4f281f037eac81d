/*
 * Draws the Settings toolbar entry inside a lazy list item: its highlight follows the state's
 * SETTINGS selection, and a click records that selection in the store before running onSettings.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings

import dev.renvaro.android.saves.GameSaveQuickAction
import dev.renvaro.android.saves.GameSavesUiState
import dev.renvaro.android.saves.GameSavesUiStore

internal class GameSavesSettingsQuickAction(
    private val state: GameSavesUiState,
    private val store: GameSavesUiStore,
    private val onSettings: () -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun LazyItemScope.invoke() {
        GameSavesToolbarButton(
            "Settings",
            Icons.Default.Settings,
            state.isQuickActionSelected(GameSaveQuickAction.SETTINGS),
            {
                // The store takes the enum ordinal, so the value sent depends on
                // GameSaveQuickAction's declaration order.
                store.selectQuickAction(GameSaveQuickAction.SETTINGS.ordinal)
                onSettings()
            },
        )
    }
}
