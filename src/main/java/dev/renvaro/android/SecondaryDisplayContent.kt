/*
 * Chooses what the secondary display shows from the activity's current state. The composable
 * collects the display UI, primary-resume, guide and games flows. It mirrors the events, national
 * dex or game saves screen when the primary activity is resumed and signed in, its route matches
 * that screen, and the guide is not restricted to the lower display. In every other case it shows
 * the workspace presentation, with a message saying what the primary screen needs next.
 */
package dev.renvaro.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import dev.renvaro.android.display.SecondaryDisplayInfo
import dev.renvaro.android.events.EventsPresentation
import dev.renvaro.android.ui.dex.NationalDexPresentation
import dev.renvaro.android.ui.saves.GameSavesPresentation
import dev.renvaro.android.ui.workspace.WorkspacePresentation

internal class SecondaryDisplayContent(
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke(info: SecondaryDisplayInfo) {
        val model = activity.model
        // Each collected flow triggers recomposition when it emits, so the branch below is chosen
        // again after any change.
        val state by model.displayUi.collectAsState()
        val primaryResumed by activity.primaryActivityResumed.collectAsState()
        val guideState by model.guide.state.collectAsState()
        val gamesState by model.games.collectAsState()
        // Events, dex and games mirror the upper screen only while it is resumed and signed in.
        if (primaryResumed && state.signedIn && state.route == "events" &&
            !guideState.lowerDisplayOnly
        ) {
            // While the upper screen is blocked, the mirrored screen stays shown but disabled,
            // with the blocked message.
            EventsPresentation(
                events = model.events,
                enabled = !state.blocked,
                blockedMessage = "Finish the current upper-screen operation to continue."
            )
        } else if (primaryResumed && state.signedIn && state.route == "pokedex" &&
            !guideState.lowerDisplayOnly
        ) {
            NationalDexPresentation(
                store = model.nationalDex,
                enabled = !state.blocked,
                blockedMessage = "Finish the current upper-screen operation to continue."
            )
        } else if (primaryResumed && state.signedIn && state.route == "games" &&
            !guideState.lowerDisplayOnly
        ) {
            // Game saves takes the collected games list, but writes through the model's setEnabled
            // and its controller analog scroll.
            GameSavesPresentation(
                games = gamesState,
                store = model.gameSavesUi,
                onSetEnabled = model::setEnabled,
                enabled = !state.blocked,
                blockedMessage = "Finish the current upper-screen operation to continue.",
                analogScroll = model.controllerAnalogScroll
            )
        } else {
            // The workspace is active only while the primary activity is resumed and the workspace
            // is in the foreground.
            WorkspacePresentation(
                workspace = model.workspace,
                guide = model.guide,
                onClosePinnedGuide = activity::closePinnedGuide,
                active = primaryResumed && state.workspaceForeground,
                overviewMessage = when {
                    // The first unmet condition picks the message. Example: resumed, signed in,
                    // not blocked, route "games" and lowerDisplayOnly true reach this branch and
                    // show the My PC message.
                    !primaryResumed -> "Return to RenvaRo on the primary screen to continue."
                    !state.signedIn -> "Sign in on the primary screen to open your Cloud PC."
                    state.blocked -> "Finish the current operation on the primary screen."
                    state.route != "workspace" ->
                        "Return to My PC on the primary screen to continue."
                    else -> "My PC is getting ready on the primary screen."
                }
            )
        }
    }
}
