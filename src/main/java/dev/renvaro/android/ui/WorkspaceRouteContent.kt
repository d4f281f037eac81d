/*
 * Renders the workspace home screen and turns each entry action into navigation to a named route,
 * while menu and help actions go straight to the view model.
 */
package dev.renvaro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.ui.workspace.WorkspaceRoute

class WorkspaceRouteContent(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        WorkspaceRoute(
            store = model.workspace,
            onManageSaves = { nav.navigate("games") },
            onBackups = { nav.navigate("backups") },
            onNationalDex = { nav.navigate("pokedex") },
            onEvents = { nav.navigate("events") },
            onGuide = { nav.navigate("guide") },
            onSettings = { nav.navigate("settings") },
            onSync = { model.prepareSyncPreview { nav.navigate("preview") } },
            onOpenMenu = model::openAppMenu,
            onOpenHelp = model::openControllerHelp,
        )
    }
}
