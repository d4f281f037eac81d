/*
 * Shows the guide screen from the shared guide state. It watches the workspace state so that the
 * option to move the guide to the lower display comes and goes with the presentation. Screen
 * navigation and controller help both open controller help.
 */
package dev.renvaro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.ui.guide.GuideScreen

internal class GuideComposable(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Collecting as state makes this recompose when presentationActive changes, which adds or
        // removes the lower-display callback.
        val state = model.workspace.state.collectAsState()
        GuideScreen(
            model.guide,
            onBack = { nav.popBackStack() },
            onNavigateToScreen = model::openControllerHelp,
            onControllerHelp = model::openControllerHelp,
            controllerAnalogScroll = model.controllerAnalogScroll,
            // Only offered while a presentation is running on the second display
            onShowOnLowerDisplay = if (state.value.presentationActive) {
                {
                    model.guide.showOnLowerDisplay()
                    // Pops this route once the guide has been sent to the lower display.
                    nav.popBackStack()
                }
            } else {
                null
            },
        )
    }
}
