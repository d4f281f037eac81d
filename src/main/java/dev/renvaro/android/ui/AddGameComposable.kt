/*
 * Binds the add-game screen to the shared view model and navigation controller. Backing out and
 * finishing both pop one entry off the back stack, so both return to the same screen.
 */
package dev.renvaro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel

internal class AddGameComposable(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AddGame(
            model,
            onBack = { nav.popBackStack() },
            onControllerHelp = model::openControllerHelp,
            onDone = { nav.popBackStack() },
        )
    }
}
