/*
 * Draws the Backups toolbar button. It shows as selected when the UI state reports the BACKUPS
 * quick action, and clicking it records that action in the store and then calls onBackups.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.renvaro.android.saves.GameSaveQuickAction
import dev.renvaro.android.saves.GameSavesUiState
import dev.renvaro.android.saves.GameSavesUiStore

@Composable
internal fun LazyItemScope.GameSavesBackupsQuickAction(
    state: GameSavesUiState,
    store: GameSavesUiStore,
    onBackups: () -> Unit,
) {
    GameSavesToolbarButton(
        label = "Backups",
        icon = Icons.Default.Backup,
        selected = state.isQuickActionSelected(GameSaveQuickAction.BACKUPS),
        onClick = remember(store, onBackups) {
            {
                // The selection is passed as the ordinal of BACKUPS and is made before onBackups
                // runs.
                store.selectQuickAction(GameSaveQuickAction.BACKUPS.ordinal)
                onBackups()
            }
        },
    )
}
