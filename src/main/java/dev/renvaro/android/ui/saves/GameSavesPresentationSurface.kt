/*
 * Provides the public entry point for the Game Saves presentation. It fills the given space with a
 * background surface tagged "game-saves-presentation" and passes everything to
 * GameSavesPresentationInnerContent. Its one piece of logic is working out controlsEnabled, which
 * gates the inner details controls and decides whether the status banner can appear.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.saves.GameSavesUiState
import dev.renvaro.android.saves.GameSavesUiStore

@Composable
fun GameSavesPresentationSurface(
    interactive: Boolean,
    modifier: Modifier = Modifier,
    state: State<GameSavesUiState>,
    controllerAnalogScroll: ControllerAnalogScroll,
    status: String? = null,
    onSetEnabled: (GameRegistration, Boolean) -> Unit,
    store: GameSavesUiStore,
) {
    // Controls are live only on an interactive surface with no action menu open, no confirmation
    // pending and no relink request. Any one of these makes it false; for example, interactive
    // true with actionMenuOpen true gives false.
    val controlsEnabled =
        interactive &&
            !state.value.actionMenuOpen &&
            state.value.confirmation == null &&
            state.value.relinkRequestGameId == null
    // The caller's modifier is extended, not replaced, and the test tag lets UI tests find this
    // surface.
    Surface(
        modifier =
            modifier
                .fillMaxSize()
                .testTag("game-saves-presentation"),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        GameSavesPresentationInnerContent(
            controllerAnalogScroll = controllerAnalogScroll,
            controlsEnabled = controlsEnabled,
            interactive = interactive,
            status = status,
            state = state,
            onSetEnabled = onSetEnabled,
            store = store,
        )
    }
}
