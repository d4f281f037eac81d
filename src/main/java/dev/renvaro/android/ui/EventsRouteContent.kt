/*
 * Renders the events screen by passing the shared view model's state holders to EventsRoute and
 * turning its back and sync callbacks into calls on the navigation host.
 */
package dev.renvaro.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.events.EventsRoute

class EventsRouteContent(
    private val model: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        EventsRoute(
            store = model.events,
            workspace = model.workspace,
            guide = model.guide,
            controllerScroll = model.controllerAnalogScroll,
            onBack = { nav.popBackStack() },
            onPreviewSync = { model.prepareSyncPreview { nav.navigate("preview") } },
            onOpenMenu = model::openAppMenu,
            onOpenHelp = model::openControllerHelp,
        )
    }
}
