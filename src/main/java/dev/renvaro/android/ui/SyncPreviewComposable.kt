/*
 * Draws the sync preview, where back and back-to-setup differ. Back pushes the games route, while
 * back-to-setup pops to the previous entry.
 */
package dev.renvaro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel

internal class SyncPreviewComposable(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SyncPreview(
            model,
            onBack = { nav.navigate("games") },
            onBackToSetup = { nav.popBackStack() },
            onControllerHelp = model::openControllerHelp,
            onSyncComplete = { nav.navigate("result") },
        )
    }
}
