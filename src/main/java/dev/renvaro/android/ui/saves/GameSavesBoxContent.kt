/*
 * Picks one of three layouts for the game saves screen from companion mode and the box's measured
 * constraints, and passes the store, callbacks and controller settings down to it. Every branch
 * reads the same state snapshot from stateDelegate. Wide layouts show the list beside the selected
 * game's details, companion mode shows only the list, and other layouts hand selection and back
 * navigation to the compact view through the store's selectGame and clearSelection.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.saves.GameSavesUiState
import dev.renvaro.android.saves.GameSavesUiStore

@Composable
internal fun BoxWithConstraintsScope.GameSavesBoxContent(
    companionActive: Boolean,
    store: GameSavesUiStore,
    onSetEnabled: (GameRegistration, Boolean) -> Unit,
    controllerEnabled: Boolean,
    controllerAnalogScroll: ControllerAnalogScroll,
    stateDelegate: State<GameSavesUiState>
) {
    // Reading through the delegate makes this composable recompose whenever the store publishes a
    // new GameSavesUiState.
    val state by stateDelegate
    // Side-by-side list and details only on wide landscape layouts outside companion mode.
    val wide = !companionActive && maxWidth >= 720.dp && maxWidth > maxHeight
    if (wide) {
        Row(Modifier.fillMaxSize().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GameSavesList(
                state = state,
                store = store,
                onSetEnabled = onSetEnabled,
                modifier = Modifier.weight(0.44f).fillMaxHeight(),
                controllerPointerEnabled = controllerEnabled,
            )
            // Store actions are passed as bound references, and the 0.44 and 0.56 weights split
            // the row width that is left after the 10 dp spacing.
            SelectedGameDetailsSurface(
                state.selectedGame,
                true,
                onSetEnabled,
                relinkReference(store),
                unlinkReference(store),
                deleteReference(store),
                openActionMenuReference(store),
                null,
                state,
                controllerAnalogScroll,
                controllerEnabled,
                Modifier.weight(0.56f).fillMaxHeight(),
            )
        }
    } else if (companionActive) {
        // In companion mode the width is not checked, so this list fills the whole box.
        GameSavesList(
            state = state,
            store = store,
            onSetEnabled = onSetEnabled,
            modifier = Modifier.fillMaxSize().padding(10.dp),
            controllerPointerEnabled = controllerEnabled,
        )
    } else {
        // The compact view gets selectGame and clearSelection so it can switch between the list
        // and the selected game itself.
        CompactGameSavesContent(
            state = state,
            store = store,
            onSetEnabled = onSetEnabled,
            onSelect = store::selectGame,
            onBack = store::clearSelection,
            controllerAnalogScroll = controllerAnalogScroll,
            modifier = Modifier.fillMaxSize().padding(10.dp),
            controllerPointerEnabled = controllerEnabled,
        )
    }
}
