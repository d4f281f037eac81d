/*
 * Holds two Compose screens. `Games` reads the GameSavesUiStore state and the workspace state,
 * then draws the quick-action row and the save list. It turns the store's pending requests (open
 * action menu, confirmation, relink) into dialogs and a document picker. The store keeps each
 * request and the screen clears it once handled. `AddGame` keeps its form fields locally. It uses
 * one OpenDocument launcher both to choose a new save's file and to link a cloud game, and
 * `linking` tells the two apart when the result comes back.
 */
package dev.renvaro.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.controller.ControllerCommand
import dev.renvaro.android.controller.ControllerInputMapper
import dev.renvaro.android.network.CloudGame
import dev.renvaro.android.saves.GameSaveAction
import dev.renvaro.android.saves.GameSaveConfirmationKind
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.AppDestination
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.saves.ControllerSessionDisposable
import dev.renvaro.android.ui.saves.GameSaveConfirmationLabel
import dev.renvaro.android.ui.saves.GameSavesAddGameQuickAction
import dev.renvaro.android.ui.saves.GameSavesBackupsQuickAction
import dev.renvaro.android.ui.saves.GameSavesBoxContent
import dev.renvaro.android.ui.saves.GameSavesSettingsQuickAction
import dev.renvaro.android.ui.saves.GameSavesSyncAllQuickAction
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.ui.theme.renvaRoGradients
import dev.renvaro.android.ui.workspace.GameArtworkImage

/** The Game Saves screen (route `games`): quick actions, the linked saves and their actions. */
@Composable
internal fun Games(model: AppViewModel, nav: NavHostController) {
    // The State holder itself is kept as well as its current value, because `GameSavesBoxContent`
    // is given `stateDelegate`, while this function reads the snapshot in `state`.
    val store = model.gameSavesUi
    val stateDelegate = store.state.collectAsState()
    val state = stateDelegate.value
    val workspace by model.workspace.state.collectAsState()
    // `ControllerSessionDisposable` is the effect result that Compose disposes when `Games` leaves
    // the composition or when the `store` instance changes.
    DisposableEffect(store) { ControllerSessionDisposable(store) }
    // The result arrives after the picker closes, so the callback reads the live
    // `store.state.value` rather than the `state` captured at composition.
    val relinkPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val game = store.state.value.games.firstOrNull { it.gameSaveId == store.state.value.relinkRequestGameId }
        // The game is looked up before the request is cleared; clearing first would null
        // `relinkRequestGameId` and the lookup would find nothing. A cancelled picker still clears
        // the request.
        store.clearRelinkRequest()
        // Relinking happens only when a document came back and the save is still listed;
        // `reconcile` may have dropped it while the picker was open.
        if (uri != null && game != null) model.relinkDocument(game, uri)
    }
    // Keyed on the request id, this launches the picker once each time the id becomes non-null.
    // Clearing the request to null changes the key, so the same save can ask again later.
    LaunchedEffect(state.relinkRequestGameId) {
        if (state.relinkRequestGameId != null) relinkPicker.launch(arrayOf("*/*"))
    }
    // Controller input to the list is off while the action menu, a confirmation or a relink
    // request is pending, so D-pad presses only reach the dialog.
    val controllerEnabled = !state.actionMenuOpen && state.confirmation == null && state.relinkRequestGameId == null
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.renvaRoGradients.background)) {
        RenvaRoDestinationBar(
            title = AppDestination.GAME_SAVES.title,
            navigation = AppBarNavigation.MENU,
            onMenuClick = model::openAppMenu,
            onHelpClick = model::openControllerHelp,
        )
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each quick action gets the state and the store, plus a navigation callback for its
            // own route.
            item { GameSavesAddGameQuickAction(state, store, onAddGame = { nav.navigate("add") }) }
            item { GameSavesBackupsQuickAction(state, store, onBackups = { nav.navigate("backups") }) }
            // Settings and Sync All build a quick-action value first, then `invoke()` it inside
            // `with`, unlike the two items above.
            item { with(GameSavesSettingsQuickAction(state, store, onSettings = { nav.navigate("settings") })) { invoke() } }
            // Navigation to `preview` is handed to `prepareSyncPreview` as a callback rather than
            // done here directly.
            item { with(GameSavesSyncAllQuickAction(state, store, onSyncAll = { model.prepareSyncPreview { nav.navigate("preview") } })) { invoke() } }
        }
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // `companionActive` comes from the workspace state's `presentationActive` flag, not
            // from the save store.
            GameSavesBoxContent(
                companionActive = workspace.presentationActive,
                store = store,
                onSetEnabled = model::setEnabled,
                controllerEnabled = controllerEnabled,
                controllerAnalogScroll = model.controllerAnalogScroll,
                stateDelegate = stateDelegate,
            )
        }
    }
    // The dialog exists only while the state reports a game for the open menu. `closeActionMenu`
    // nulls the menu id, which removes it.
    state.actionMenuGame?.let { game ->
        // The menu takes focus when it opens: the D-pad moves the highlighted entry and A runs it.
        val menuFocus = remember { FocusRequester() }
        // Dismissing goes through `closeActionMenu`, which also resets the highlighted entry to 0
        // for the next opening.
        AlertDialog(
            onDismissRequest = store::closeActionMenu,
            title = { Text(game.displayName) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.focusRequester(menuFocus).focusable().onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Key codes are mapped through ControllerInputMapper, and only UP, DOWN
                        // and CONFIRM are handled. Any other key returns false so it keeps
                        // travelling to other handlers.
                        when (ControllerInputMapper.mapKeyCode(event.nativeKeyEvent.keyCode)) {
                            // `moveActionSelection` clamps to the menu's entries, so UP on the
                            // first entry computes 0 - 1 = -1 and stays at 0.
                            ControllerCommand.UP -> store.moveActionSelection(-1)
                            ControllerCommand.DOWN -> store.moveActionSelection(1)
                            // The action is read from the store's live value, so CONFIRM runs the
                            // entry last moved to even if this lambda came from an earlier
                            // composition.
                            ControllerCommand.CONFIRM -> model.activateSelectedGameSaveAction(store.state.value.selectedAction)
                            else -> return@onPreviewKeyEvent false
                        }
                        // Returning true consumes the key, so a handled press does not also act on
                        // anything behind the dialog.
                        true
                    },
                ) {
                    // Entries are listed in `GameSaveAction.entries` order, which is the same
                    // range the store clamps `selectedActionIndex` to.
                    GameSaveAction.entries.forEach { action ->
                        val selected = action == state.selectedAction
                        // A click runs the clicked entry's action directly, whatever entry the
                        // D-pad has highlighted.
                        Text(
                            text = when (action) {
                                // The label follows the save's current `enabled` flag, so the same
                                // entry reads as including or excluding it.
                                GameSaveAction.TOGGLE_SYNC -> if (game.enabled) "Exclude from Sync All" else "Include in Sync All"
                                GameSaveAction.RELINK_DOCUMENT -> "Relink document"
                                GameSaveAction.UNLINK_DEVICE -> "Unlink device"
                                GameSaveAction.DELETE_REGISTRATION -> "Remove"
                                GameSaveAction.CLOSE -> "Close"
                            },
                            fontWeight = if (selected) FontWeight.Bold else null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (selected) MaterialTheme.renvaRoColors.selectedContainer.copy(alpha = 0.18f) else Color.Transparent, RoundedCornerShape(10.dp))
                                .clickable { model.activateSelectedGameSaveAction(action) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        )
                    }
                }
                LaunchedEffect(menuFocus) { menuFocus.requestFocus() }
            },
            confirmButton = {},
        )
    }
    // If the confirmation's save is no longer listed, `return@let` shows no dialog at all.
    state.confirmation?.let { confirmation ->
        val game = state.games.firstOrNull { it.gameSaveId == confirmation.gameSaveId } ?: return@let
        // Any kind other than DELETE_REGISTRATION is treated as unlinking the device.
        val deleting = confirmation.kind == GameSaveConfirmationKind.DELETE_REGISTRATION
        // Both buttons and dismissal clear the confirmation. Confirm clears it first, then starts
        // delete or unlink for the captured `game`.
        AlertDialog(
            onDismissRequest = store::clearConfirmation,
            title = { Text(if (deleting) "Remove ${game.displayName}?" else "Unlink ${game.displayName}?") },
            text = {
                Text(
                    if (deleting) "The registration is removed from your account and this device."
                    else "The save stays in the cloud; only this device's link is removed.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    store.clearConfirmation()
                    if (deleting) model.deleteGame(game) else model.unlinkFromDevice(game)
                }) { GameSaveConfirmationLabel(deleting) }
            },
            dismissButton = { TextButton(onClick = store::clearConfirmation) { Text("Cancel") } },
        )
    }
}

/**
 * The add screen (route `add`): a new save registered with the server, or one of the account's
 * cloud games linked to a save document on this device.
 */
@Composable
internal fun AddGame(
    model: AppViewModel,
    onBack: () -> Unit,
    onControllerHelp: () -> Unit,
    onDone: () -> Unit,
) {
    // `busy` disables the file, Add and Link buttons while model work runs.
    val ui by model.ui.collectAsState()
    val cloudGames by model.cloudGames.collectAsState()
    // The form fields use `rememberSaveable`, so they outlast configuration changes. The chosen
    // document is kept as a string and parsed back into a Uri only when Add is pressed.
    var name by rememberSaveable { mutableStateOf("") }
    var gameCode by rememberSaveable { mutableStateOf("") }
    var document by rememberSaveable { mutableStateOf<String?>(null) }
    // The cloud game waiting for its document while the picker is open; null for a new game.
    var linking by remember { mutableStateOf<CloudGame?>(null) }
    // `linking` is held with plain `remember`, so, unlike the form fields, it is not saved across
    // activity recreation.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val cloudGame = linking
        linking = null
        // A cancelled pick leaves any previously chosen document in place.
        if (uri == null) return@rememberLauncherForActivityResult
        // For a cloud game the link starts at once and is passed `onDone`; for a new game the uri
        // only fills the form until Add is pressed.
        if (cloudGame != null) model.linkCloudGame(cloudGame, uri, onDone) else document = uri.toString()
    }
    // Cloud games are refreshed once per model instance when the screen first composes.
    LaunchedEffect(model) { model.refreshCloudGames() }
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.renvaRoGradients.background)) {
        RenvaRoDestinationBar(
            title = "Add Game",
            navigation = AppBarNavigation.BACK,
            onBackClick = onBack,
            onHelpClick = onControllerHelp,
        )
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            state = rememberLazyListState(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("New Game Save", fontWeight = FontWeight.Bold)
                        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = gameCode, onValueChange = { gameCode = it }, label = { Text("Game code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        // `linking` is set to null before launching, so the result goes to the
                        // form and not to a stale cloud game.
                        OutlinedButton(onClick = { linking = null; picker.launch(arrayOf("*/*")) }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth()) {
                            Text(if (document == null) "Choose save file" else "Change save file")
                        }
                        document?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // Add needs a non-blank name and code plus a document. The name is
                        // trimmed, and the code is trimmed and uppercased, so " axve " becomes
                        // "AXVE".
                        Button(
                            onClick = { document?.let { model.addGame(name.trim(), gameCode.trim().uppercase(), Uri.parse(it), onDone) } },
                            enabled = !ui.busy && name.isNotBlank() && gameCode.isNotBlank() && document != null,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Add Game") }
                    }
                }
            }
            // The section header appears only when the account has cloud games.
            if (cloudGames.isNotEmpty()) {
                item { Text("Link a cloud game", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground) }
            }
            // Cards are keyed by cloud game id, so their identity holds when a refresh reorders
            // the list.
            items(cloudGames, key = CloudGame::id) { cloudGame ->
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GameArtworkImage(gameCode = cloudGame.gameCode, displayName = cloudGame.displayName, modifier = Modifier.size(48.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(cloudGame.displayName, fontWeight = FontWeight.Bold)
                            Text(cloudGame.gameCode, style = MaterialTheme.typography.labelSmall)
                        }
                        // `linking` is set before launching, so the picker result links this game.
                        // The button is off while busy or when the cloud game is not enabled.
                        OutlinedButton(onClick = { linking = cloudGame; picker.launch(arrayOf("*/*")) }, enabled = !ui.busy && cloudGame.enabled) {
                            Text("Link")
                        }
                    }
                }
            }
        }
    }
}
