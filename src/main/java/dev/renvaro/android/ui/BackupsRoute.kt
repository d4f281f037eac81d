/*
 * Connects the backups destination to the Backups screen; the back stack entry is ignored.
 */
package dev.renvaro.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.renvaro.android.AppViewModel

@Composable
internal fun BackupsRoute(model: AppViewModel, nav: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    Backups(
        model,
        nav,
        openAppMenu = remember(model) { model::openAppMenu },
        openControllerHelp = remember(model) { model::openControllerHelp },
    )
}
