/*
 * Opens the workspace from the SignIn screen's trailing callback.
 */
package dev.renvaro.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.renvaro.android.AppViewModel

@Composable
internal fun SignInRoute(model: AppViewModel, nav: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    SignIn(model) {
        nav.navigate("workspace") {
            // inclusive removes the sign-in entry too, so pressing back from the workspace does
            // not reach it.
            popUpTo("signin") { inclusive = true }
        }
    }
}
