/*
 * Lays out the Game Saves details panel over the gradient background, and adds a bottom status
 * banner that points the user to the upper screen while controls are off. The details content and
 * its scroll state follow controlsEnabled. The interactive flag only picks the banner text. The
 * panel border thickens and takes the focus-ring color while the controller zone is DETAILS, so
 * the user can see which zone holds controller focus.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.saves.GameSavesControllerZone
import dev.renvaro.android.saves.GameSavesUiState
import dev.renvaro.android.saves.GameSavesUiStore
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.ui.theme.renvaRoGradients

@Composable
internal fun GameSavesPresentationInnerContent(
    controllerAnalogScroll: ControllerAnalogScroll,
    controlsEnabled: Boolean,
    interactive: Boolean,
    status: String?,
    state: State<GameSavesUiState>,
    onSetEnabled: (GameRegistration, Boolean) -> Unit,
    store: GameSavesUiStore,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.renvaRoGradients.background),
        contentAlignment = Alignment.TopStart,
    ) {
        val selectedGame = state.value.selectedGame
        // Analog scrolling gets enabled = controlsEnabled, so controller scroll input over the
        // details stops while controls are disabled.
        val detailsScrollState =
            rememberGameSaveDetailsScrollState(
                state = state.value,
                controllerAnalogScroll = controllerAnalogScroll,
                enabled = controlsEnabled,
            )
        // The border width and color both depend on controllerZone == DETAILS. In the details zone
        // the border is 3 dp in focusRing; otherwise it is 1 dp in outline.
        Surface(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(8.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border =
                BorderStroke(
                    if (state.value.controllerZone ==
                        GameSavesControllerZone.DETAILS
                    ) {
                        3.dp
                    } else {
                        1.dp
                    },
                    if (state.value.controllerZone ==
                        GameSavesControllerZone.DETAILS
                    ) {
                        MaterialTheme.renvaRoColors.focusRing
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                ),
        ) {
            // The content's interactive flag is given controlsEnabled, not the interactive
            // parameter. The details stay inert while GameSavesPresentationSurface reports an open
            // action menu, a pending confirmation or a relink request.
            GameSavesDetailsContent(
                selectedGame = selectedGame,
                interactive = controlsEnabled,
                onSetEnabled = onSetEnabled,
                store = store,
                scrollState = detailsScrollState,
            )
        }
        // The branches are checked top to bottom, so the first match wins. For example, with
        // interactive true, a confirmation set and actionMenuOpen also true, the banner shows the
        // confirmation text.
        val overlayStatus =
            when {
                // A non-interactive surface always takes this branch, whatever prompt is pending.
                // A caller-supplied status replaces the default hint.
                !interactive -> status ?: "Continue on the upper screen to manage Game Saves."
                state.value.confirmation != null -> "Confirm this action on the upper screen."
                state.value.actionMenuOpen -> "Choose an action on the upper screen."
                state.value.relinkRequestGameId != null -> "Choose the save document on the upper screen."
                else -> null
            }
        // Both conditions are needed. If controlsEnabled is false but interactive is true and no
        // prompt is pending, overlayStatus is null and no banner is drawn.
        if (!controlsEnabled && overlayStatus != null) {
            // The banner is declared after the details surface inside the Box, so it draws on top
            // of it at the bottom center. The 0.96 alpha lets a little of the content show
            // through.
            Surface(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                contentColor = MaterialTheme.colorScheme.onSurface,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                Text(
                    text = overlayStatus,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
