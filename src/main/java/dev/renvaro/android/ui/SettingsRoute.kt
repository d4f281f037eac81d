/*
 * Connects the settings destination to the Settings screen, passing on menu callbacks bound to the
 * model and turning sign-out into navigation to sign-in.
 */
package dev.renvaro.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.renvaro.android.AppViewModel

@Composable
internal fun SettingsRoute(model: AppViewModel, nav: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    Settings(
        model,
        openAppMenu = remember(model) { model::openAppMenu },
        openControllerHelp = remember(model) { model::openControllerHelp },
        onSignOut = {
            nav.navigate("signin") {
                // Clear the whole back stack before showing sign-in.
                popUpTo(0)
            }
        },
    )
}
