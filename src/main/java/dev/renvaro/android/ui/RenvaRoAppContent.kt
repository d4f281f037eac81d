/*
 * Builds the app's root Compose UI. RenvaRoApp collects the view model's flows into State holders,
 * works out the current route and whether the upper screen is blocked, and reports both to
 * model.updateDisplayUi. It then hosts RenvaRoAppContent inside a Scaffold. That composable
 * registers eleven routes in a NavHost, each handed to a small wrapper that builds its screen.
 * Above the NavHost it layers, in drawing order, the busy overlay, the message dialog, the update
 * dialogs, the app menu and the controller help overlay.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.renvaro.android.AppChromeUiState
import dev.renvaro.android.AppUpdateUiState
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.UiState
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.ui.navigation.AppDestination
import dev.renvaro.android.ui.navigation.AppMenuOverlay
import dev.renvaro.android.ui.navigation.ControllerHelpOverlay
import dev.renvaro.android.workspace.WorkspaceUiState

/**
 * Draws the navigation graph plus every global overlay. The states arrive as State holders, so
 * each condition below reads the current value.
 */
@Composable
private fun RenvaRoAppContent(
    padding: PaddingValues,
    nav: NavHostController,
    model: AppViewModel,
    currentDestination: AppDestination?,
    onReconnectDisplays: () -> Unit,
    uiState: State<UiState>,
    updateState: State<AppUpdateUiState>,
    chromeState: State<AppChromeUiState>,
    gamesState: State<List<GameRegistration>>,
    workspaceState: State<WorkspaceUiState>
) {
    // Children of this Box draw in declaration order, so each overlay below covers the NavHost and
    // any overlay declared before it.
    Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
        // The start route is chosen from model.signedIn, giving "workspace" when signed in and
        // "signin" otherwise. Each route string here must match the names initialAppDestination
        // and the menu navigation use.
        NavHost(navController = nav, startDestination = initialAppDestination(model.signedIn)) {
            composable("signin") { signinScreen(model, nav, it) }
            composable("workspace") { workspaceScreen(model, nav, it) }
            composable("pokedex") { pokedexScreen(model, nav, it) }
            composable("events") { eventsScreen(model, nav, it) }
            composable("guide") { guideScreen(model, nav, it) }
            composable("games") { gamesScreen(model, nav, it) }
            composable("add") { addScreen(model, nav, it) }
            composable("preview") { previewScreen(model, nav, it) }
            composable("result") { resultScreen(model, nav, it) }
            composable("backups") { backupsScreen(model, nav, it) }
            composable("settings") { settingsScreen(model, nav, it) }
        }
        // While busy the overlay fills the Box at 0.65 black. Its pointerInput is keyed on Unit,
        // so the consuming loop is not restarted when the overlay recomposes.
        if (uiState.value.busy) {
            // Dimmed overlay that swallows all pointer input while busy
            Surface(modifier = Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { while (true) { val event = awaitPointerEvent(); event.changes.forEach { it.consume() } } } }, color = Color.Black.copy(alpha = 0.65f)) {
                Box(contentAlignment = Alignment.Center) {
                    Surface(tonalElevation = 6.dp, shape = MaterialTheme.shapes.extraLarge, modifier = Modifier.padding(24.dp)) {
                        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            CircularProgressIndicator()
                            Text(text = "处理中", style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
        // The dialog stays up while message is non-null. Both dismissal and the confirm button
        // call clearMessage, which is how it closes.
        uiState.value.message?.let { message ->
            AlertDialog(onDismissRequest = model::clearMessage, confirmButton = { TextButton(onClick = model::clearMessage) { Text(text = "确定") } }, title = { Text(text = "提示") }, text = { Text(text = message) })
        }
        // Both promptVisible and a non-null available update are required, the same pair that
        // counts toward blocked in RenvaRoApp.
        if (updateState.value.promptVisible) {
            updateState.value.available?.let { update ->
                UpdateOfferDialog(update = update, checking = updateState.value.checking, downloading = updateState.value.downloading, downloadProgress = updateState.value.downloadProgress, promptContext = updateState.value.promptContext, onDismiss = model::dismissUpdatePrompt, onConfirm = model::downloadUpdate)
            }
        }
        // The error dialog does not depend on promptVisible, so it can show alongside or after the
        // offer dialog until clearUpdateError runs.
        updateState.value.error?.let { error ->
            AlertDialog(onDismissRequest = model::clearUpdateError, confirmButton = { TextButton(onClick = model::clearUpdateError) { Text(text = "确定") } }, title = { Text(text = "更新检查失败") }, text = { Text(text = error) })
        }
        // The menu stays hidden while signed out, even if appMenuOpen is set.
        if (chromeState.value.appMenuOpen && model.signedIn) {
            // The scroll controller is read once here and passed to the menu. The help overlay
            // below reads the same property from model directly.
            val analogScroll = model.controllerAnalogScroll
            // The cancel entry is disabled while any load, refresh, mutation, action or modal
            // is in progress, or while a carry or bulk selection is held. A games list with none
            // enabled disables Sync All. Navigation pops back to "workspace" with saved state, so
            // that route stays the stack root and one copy of each destination is kept. Every
            // action except help closes the menu first.
            AppMenuOverlay(
                destination = currentDestination,
                controller = analogScroll,
                syncEnabled = gamesState.value.any { it.enabled } && !uiState.value.busy,
                hasPendingChanges = workspaceState.value.workspace?.pendingBatch != null,
                cancelEnabled = !uiState.value.busy && !workspaceState.value.loading && !workspaceState.value.refreshing && !workspaceState.value.mutating && !workspaceState.value.actionLoading && !workspaceState.value.modalActive && workspaceState.value.carry == null && workspaceState.value.bulkSelection == null,
                dualDisplayActive = workspaceState.value.presentationActive,
                onDestination = { destination ->
                    model.closeAppMenu()
                    nav.navigate(destination.route) { launchSingleTop = true; restoreState = true; popUpTo("workspace") { saveState = true } }
                },
                onSync = {
                    model.closeAppMenu()
                    model.prepareSyncPreview { nav.navigate("preview") }
                },
                onCancelPendingChanges = {
                    model.closeAppMenu()
                    model.workspace.requestCancelPendingBatch()
                },
                onSwapScreens = {
                    model.closeAppMenu()
                    model.workspace.swapPaneOrDisplays()
                },
                onReconnectDisplays = {
                    model.closeAppMenu()
                    onReconnectDisplays()
                },
                onHelp = model::openControllerHelp,
                onDismiss = model::closeAppMenu
            )
        }
        // Unlike the menu, help is not gated on signedIn. onHelp leaves the menu open, and because
        // help is declared later it draws over the menu.
        if (chromeState.value.controllerHelpVisible) {
            ControllerHelpOverlay(
                destination = currentDestination,
                controller = model.controllerAnalogScroll,
                dualDisplayActive = workspaceState.value.presentationActive,
                onReconnectDisplays = onReconnectDisplays,
                onDismiss = model::closeControllerHelp
            )
        }
    }
}

/**
 * The root screen MainActivity sets: the nav controller, the app's state and the display state the
 * second screen and the controller read.
 */
@Composable
internal fun RenvaRoApp(model: AppViewModel, onReconnectDisplays: () -> Unit) {
    // The controller is remembered across recompositions, so the back stack survives state changes
    // here.
    val nav = rememberNavController()
    // Each flow is collected once at the root, and the resulting State objects are shared with the
    // content composable rather than collected again.
    val uiState = model.ui.collectAsState()
    val updateState = model.appUpdate.collectAsState()
    val chromeState = model.appChrome.collectAsState()
    val gamesState = model.games.collectAsState()
    val workspaceState = model.workspace.state.collectAsState()
    // The delegate recomposes this function on every navigation, keeping route current. Route is
    // null until an entry exists.
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    // The upper screen is blocked while busy or while a dialog or overlay covers it.
    val blocked = uiState.value.busy || uiState.value.message != null || chromeState.value.modalOpen ||
        (updateState.value.promptVisible && updateState.value.available != null) || updateState.value.error != null
    // Reruns whenever the route or the blocked flag changes. For example, a message appearing on
    // "games" sends ("games", true), and clearing it sends ("games", false).
    LaunchedEffect(route, blocked) { model.updateDisplayUi(route, blocked) }
    // The Scaffold's content padding is applied by the Box inside RenvaRoAppContent.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        RenvaRoAppContent(padding, nav, model, AppDestination.fromRoute(route), onReconnectDisplays, uiState, updateState, chromeState, gamesState, workspaceState)
    }
}

/**
 * Returns one of two route names registered in the NavHost, for example false gives "signin".
 */
internal fun initialAppDestination(signedIn: Boolean): String = if (signedIn) "workspace" else "signin"

/**
 * Forwards the entry to SignInRoute without an AnimatedContentScope receiver.
 */
@Composable
private fun signinScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) = SignInRoute(model, nav, entry)

/**
 * Builds the route object from model and nav, then invokes it for the entry inside with. This
 * makes both the object and this AnimatedContentScope implicit receivers. The pokedex and events
 * wrappers follow the same pattern.
 */
@Composable
private fun AnimatedContentScope.workspaceScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) =
    with(WorkspaceRouteContent(model, nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.pokedexScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) =
    with(NationalDexRouteContent(model, nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.eventsScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) =
    with(EventsRouteContent(model, nav)) { invoke(entry) }

/**
 * Calls the built object as a function, passing this AnimatedContentScope explicitly as the first
 * argument with the entry. The games, add, preview and result wrappers do the same.
 */
@Composable
private fun AnimatedContentScope.guideScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) =
    GuideComposable(model, nav)(this, entry)

@Composable
private fun AnimatedContentScope.gamesScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) =
    GamesComposable(model, nav)(this, entry)

@Composable
private fun AnimatedContentScope.addScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) =
    AddGameComposable(model, nav)(this, entry)

@Composable
private fun AnimatedContentScope.previewScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) =
    SyncPreviewComposable(model, nav)(this, entry)

@Composable
private fun AnimatedContentScope.resultScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) =
    SyncResultComposable(model, nav)(this, entry)

/**
 * Like signinScreen, it has no scope receiver and passes model, nav and entry straight to the
 * route composable. settingsScreen below works the same way.
 */
@Composable
private fun backupsScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) = BackupsRoute(model, nav, entry)

@Composable
private fun settingsScreen(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) = SettingsRoute(model, nav, entry)
