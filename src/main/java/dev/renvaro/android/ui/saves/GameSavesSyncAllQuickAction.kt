/*
 * Draws the Sync All toolbar button inside a lazy list item. When the state marks SYNC_ALL as the
 * selected quick action, the button gets a 3 dp accent border and the accessibility selected flag.
 * A click records that selection in the store by enum ordinal, then calls onSyncAll.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import dev.renvaro.android.saves.GameSaveQuickAction
import dev.renvaro.android.saves.GameSavesUiState
import dev.renvaro.android.saves.GameSavesUiStore
import dev.renvaro.android.ui.controllerFocusRing
import dev.renvaro.android.ui.theme.RenvaRoPalette

internal class GameSavesSyncAllQuickAction(
    private val state: GameSavesUiState,
    private val store: GameSavesUiStore,
    private val onSyncAll: () -> Unit,
) {
    /**
     * Because this is an operator extension on LazyItemScope, an instance is called like a
     * function from within a lazy list item block.
     */
    @androidx.compose.runtime.Composable
    operator fun LazyItemScope.invoke() {
        // Read once so the semantics flag, the border width and the border colour all agree in the
        // same composition.
        val selected = state.isQuickActionSelected(GameSaveQuickAction.SYNC_ALL)
        // Enabled only while at least one game has enabled set; with an empty games list, any
        // returns false and the button stays disabled.
        Button(
            onClick = {
                store.selectQuickAction(GameSaveQuickAction.SYNC_ALL.ordinal)
                onSyncAll()
            },
            enabled = state.games.any { it.enabled },
            modifier = Modifier
                .heightIn(min = 42.dp)
                .semantics { this.selected = selected }
                .controllerFocusRing(MaterialTheme.shapes.small, color = RenvaRoPalette.canvasAccent),
            border = BorderStroke(if (selected) 3.dp else 0.dp, if (selected) RenvaRoPalette.canvasAccent else Color.Transparent),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            content = {
                Icon(Icons.Default.CloudSync, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Sync All")
            },
        )
    }
}
