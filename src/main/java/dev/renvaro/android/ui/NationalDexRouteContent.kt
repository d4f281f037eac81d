/*
 * Renders the national dex screen by passing the view model's dex, workspace, guide and
 * analog-scroll state to NationalDexRoute, with back mapped to popping the stack.
 */
package dev.renvaro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.ui.dex.NationalDexRoute

class NationalDexRouteContent(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        NationalDexRoute(
            dex = model.nationalDex,
            workspace = model.workspace,
            guide = model.guide,
            controllerScroll = model.controllerAnalogScroll,
            onBack = { nav.popBackStack() },
            onOpenMenu = model::openAppMenu,
            onOpenHelp = model::openControllerHelp,
        )
    }
}
