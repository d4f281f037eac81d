/*
 * Draws the games screen for a navigation entry. It passes the whole view model and controller
 * through, so the screen can navigate by itself.
 */
package dev.renvaro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel

internal class GamesComposable(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        Games(model, nav)
    }
}
