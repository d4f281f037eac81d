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
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import dev.renvaro.android.AppChromeUiState
import dev.renvaro.android.AppUpdateUiState
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.UiState
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.ui.navigation.AppDestination
import dev.renvaro.android.ui.navigation.AppMenuOverlay
import dev.renvaro.android.ui.navigation.ControllerHelpOverlay
import dev.renvaro.android.workspace.WorkspaceUiState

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
    // Children of this Box stack in call order, so the busy overlay covers the screens, the
    // dialogs sit above it, and the menu and help overlays are drawn last, on top.
    Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
        // The signed-in flag at the time the graph is built picks whether it opens on the sign-in
        // route or another one.
        NavHost(navController = nav, startDestination = initialAppDestination(model.signedIn)) {
            composable("signin") { signinScreen(model, nav) }
            composable("workspace") { workspaceScreen(model, nav) }
            composable("pokedex") { pokedexScreen(model, nav) }
            composable("events") { eventsScreen(model, nav) }
            composable("guide") { guideScreen(model, nav) }
            composable("games") { gamesScreen(model, nav) }
            composable("add") { addScreen(model, nav) }
            composable("preview") { previewScreen(model, nav) }
            composable("result") { resultScreen(model, nav) }
            composable("backups") { backupsScreen(model, nav) }
            composable("settings") { settingsScreen(model, nav) }
        }
        // The pointerInput key is Unit, so one consuming loop runs for as long as the overlay
        // stays shown and is not restarted on recomposition.
        if (uiState.value.busy) {
            // Dimmed overlay that swallows all pointer input while busy
            androidx.compose.material3.Surface(modifier = Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { while (true) { val event = awaitPointerEvent(); event.changes.forEach { it.consume() } } } }, color = Color.Black.copy(alpha = 0.65f)) {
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
        // Dismissing by the button or from outside both clear the message through the same call.
        uiState.value.message?.let { message ->
            AlertDialog(onDismissRequest = model::dismissMessage, confirmButton = { TextButton(onClick = model::dismissMessage) { Text(text = "确定") } }, title = { Text(text = "提示") }, text = { Text(text = message) })
        }
        // The update dialog needs both flags: a visible prompt with no available update shows
        // nothing.
        if (updateState.value.promptVisible) {
            updateState.value.available?.let { update ->
                UpdateOfferDialog(update = update, checking = updateState.value.checking, downloading = updateState.value.downloading, downloadProgress = updateState.value.downloadProgress, promptContext = updateState.value.promptContext, onDismiss = model::dismissUpdatePrompt, onConfirm = model::downloadUpdate)
            }
        }
        // This is checked separately from the prompt, so the error dialog can appear alongside the
        // update dialog.
        updateState.value.error?.let { error ->
            AlertDialog(onDismissRequest = model::dismissError, confirmButton = { TextButton(onClick = model::dismissError) { Text(text = "确定") } }, title = { Text(text = "更新检查失败") }, text = { Text(text = error) })
        }
        // The menu stays hidden while signed out, even if menuOpen is set.
        if (chromeState.value.menuOpen && model.signedIn) {
            val analogScroll = model.controllerAnalogScroll
            // The workspace entry is disabled while any load, refresh, mutation, action or modal
            // is in progress, or while a carry or bulk selection is held. An empty games list
            // disables the game entry. Navigation pops back to "workspace" with saved state, so
            // that route stays the stack root and one copy of each destination is kept. Every
            // action except update check and help closes the menu first.
            AppMenuOverlay(
                current = currentDestination,
                controllerScroll = analogScroll,
                gameEnabled = gamesState.value.any { it.enabled } && !uiState.value.busy,
                backupEnabled = workspaceState.value.workspace?.pendingBatch != null,
                workspaceEnabled = !uiState.value.busy && !workspaceState.value.loading && !workspaceState.value.refreshing && !workspaceState.value.mutating && !workspaceState.value.actionLoading && !workspaceState.value.modalActive && workspaceState.value.carry == null && workspaceState.value.bulkSelection == null,
                presentationSwapEnabled = workspaceState.value.presentationActive,
                onNavigate = { destination ->
                    model.closeAppMenu()
                    nav.navigate(destination.route) { launchSingleTop = true; restoreState = true; popUpTo("workspace") { saveState = true } }
                },
                onSync = {
                    model.closeAppMenu()
                    model.prepareSyncPreview { nav.navigate("preview") }
                },
                onBackups = {
                    model.closeAppMenu()
                    model.workspace.requestCancelPendingBatch()
                },
                onSwapDisplays = {
                    model.closeAppMenu()
                    model.workspace.swapPaneOrDisplays()
                },
                onReconnectDisplays = {
                    model.closeAppMenu()
                    onReconnectDisplays()
                },
                onCheckUpdate = model::showUpdatePrompt,
                onHelp = model::showHelp
            )
        }
        // The help overlay is not gated on sign-in and draws above the menu when both are open.
        if (chromeState.value.helpOpen) {
            ControllerHelpOverlay(
                current = currentDestination,
                controllerScroll = model.controllerAnalogScroll,
                presentationActive = workspaceState.value.presentationActive,
                onReconnectDisplays = onReconnectDisplays,
                onDismiss = model::closeControllerHelp
            )
        }
    }
}
