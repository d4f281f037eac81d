/*
 * Draws the sync result screen and passes the navigation controller through so the screen can
 * choose its own destinations. Back pops only the result entry.
 */
package dev.renvaro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel

internal class SyncResultComposable(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SyncResult(
            model,
            nav,
            onBack = { nav.popBackStack() },
            onControllerHelp = model::openControllerHelp,
        )
    }
}
