/*
 * Builds the Settings screen from a column of cards, most of them fixed text. `Settings` collects
 * its flows as State holders and passes the holders down, so each card reads `.value` where it
 * composes. The API environment switch is split between two places. The pairing card only writes
 * `requestedEnvironment`, and `Settings` shows a confirmation dialog whenever that request differs
 * from the current environment. Cancel and dismiss reset the request to the current value. Account
 * deletion has its own confirmation held inside the account card.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ApiEnvironment
import dev.renvaro.android.AppUpdateUiState
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.BuildConfig
import dev.renvaro.android.UiState
import dev.renvaro.android.apiEnvironmentConfirmation
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.AppDestination
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.theme.renvaRoGradients
import dev.renvaro.android.workspace.WorkspaceUiState

/**
 * The top-level Settings screen: a menu app bar over the card column, plus the environment
 * confirmation dialog.
 */
@Composable
internal fun Settings(
    model: AppViewModel,
    openAppMenu: () -> Unit,
    openControllerHelp: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Each flow is kept as a State holder rather than unwrapped with `by`, because
    // `SettingsColumnContent` receives the holders.
    val workspace = model.workspace.state.collectAsState()
    val apiEnvironment = model.apiEnvironment.collectAsState()
    val appState = model.ui.collectAsState()
    val update = model.appUpdate.collectAsState()
    val retention = model.backupRetention.collectAsState()
    // The pairing card sets the environment it asks for; a value other than the current one opens
    // the confirmation below.
    val requestedEnvironment = remember { mutableStateOf(apiEnvironment.value) }
    // The list state feeds the analog scroll effect and is also passed to `SettingsColumnContent`
    // with the other state.
    val listState = rememberLazyListState()
    ControllerAnalogScrollEffect(controller = model.controllerAnalogScroll, scrollableState = listState)
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.renvaRoGradients.background)) {
        RenvaRoDestinationBar(
            title = AppDestination.SETTINGS.title,
            navigation = AppBarNavigation.MENU,
            onMenuClick = openAppMenu,
            onHelpClick = openControllerHelp,
        )
        Column(
            modifier = Modifier.weight(1f).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // `requestedEnvironment` is passed down as a MutableState, so a card inside can
            // request a switch without calling the model.
            SettingsColumnContent(listState, workspace, apiEnvironment, appState, update, model, retention, onSignOut, requestedEnvironment)
        }
    }
    // The request is compared with the current environment on every composition, so the dialog
    // shows exactly while they differ.
    val target = requestedEnvironment.value
    if (target != apiEnvironment.value) {
        // The title, message and confirm label depend on the target environment and on whether the
        // user is signed in.
        val confirmation = apiEnvironmentConfirmation(target, model.signedIn)
        AlertDialog(
            onDismissRequest = { requestedEnvironment.value = apiEnvironment.value },
            title = { Text(confirmation.title) },
            text = { Text(confirmation.message) },
            confirmButton = {
                TextButton(onClick = {
                    requestedEnvironment.value = apiEnvironment.value
                    model.setApiEnvironment(target)
                    // A switch that went through has signed the app out.
                    if (!model.signedIn) onSignOut()
                }) { Text(confirmation.confirmLabel) }
            },
            dismissButton = { TextButton(onClick = { requestedEnvironment.value = apiEnvironment.value }) { Text("Cancel") } },
        )
    }
}

/** The update state's current value, read where the settings cards compose. */
internal fun settingsUiState(update: State<AppUpdateUiState>): AppUpdateUiState = update.value

/**
 * The shared card layout: a full-width elevated card with a bold title, then the caller's content
 * in a ColumnScope spaced 8 dp.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = title, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Secondary text used by every card: small body style in the surface-variant colour.
 */
@Composable
private fun SettingsCardText(text: String) {
    Text(text = text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Fixed text; nothing here reads the update state.
 */
@Composable
internal fun AppUpdatesSettingsCard() {
    SettingsCard("App updates") {
        SettingsCardText("RenvaRo checks for a newer release at start and every hour while open, and before Sync All.")
    }
}

/**
 * Fixed setup instructions.
 */
@Composable
internal fun RequiredSetup() {
    SettingsCard("Setup") {
        SettingsCardText("Link each game save file under Game Saves, then use Sync All to send it to your Cloud PC.")
    }
}

/**
 * Fixed text about where reference data comes from.
 */
@Composable
internal fun PreScrapedWebsiteCard() {
    SettingsCard("Pokédex, Events and Guides") {
        SettingsCardText("Pokédex, event and guide data come from the RenvaRo service.")
    }
}

/**
 * The message is picked in priority order, so loading or refreshing hides an error, and an error
 * hides a loaded workspace. For example, refreshing with an earlier error still shows "Loading
 * your Cloud PC…".
 */
@Composable
internal fun NetworkSettings(workspace: State<WorkspaceUiState>) {
    val state = workspace.value
    SettingsCard("Connection") {
        SettingsCardText(
            when {
                state.loading || state.refreshing -> "Loading your Cloud PC…"
                // The error string is shown as is.
                state.error != null -> state.error
                state.workspace != null -> "Connected. Your Cloud PC is loaded."
                else -> "Your Cloud PC has not been loaded yet."
            },
        )
    }
}

/**
 * `confirming` is local to this card, so the delete prompt closes if the card leaves the
 * composition.
 */
@Composable
internal fun AuthenticationCard(model: AppViewModel, appState: State<UiState>, onSignOut: () -> Unit) {
    val confirming = remember { mutableStateOf(false) }
    SettingsCard("Account") {
        SettingsCardText("Signed in. Log out below to sign in with another account.")
        // The button only opens the prompt; nothing is deleted until the prompt is confirmed.
        OutlinedButton(onClick = { confirming.value = true }, enabled = !appState.value.busy, modifier = Modifier.fillMaxWidth()) {
            Text("Delete account")
        }
    }
    if (confirming.value) {
        // Confirm closes the prompt, then calls `deleteAccount` with `onSignOut` as its callback.
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            title = { Text("Delete account?") },
            text = { Text("Your cloud account, its cloud copies of your saves and this device's backups are deleted.") },
            confirmButton = {
                TextButton(onClick = {
                    confirming.value = false
                    model.deleteAccount(onSignOut)
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirming.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Fixed text describing the Cloud PC.
 */
@Composable
internal fun SettingsPcServerCard() {
    SettingsCard("Cloud PC") {
        SettingsCardText("My PC shows the boxes of your synced games and your cloud vault.")
    }
}

/**
 * Writes `requestedEnvironment` and nothing else; the actual switch happens only through the
 * dialog in `Settings`.
 */
@Composable
internal fun SettingsPairingCard(
    apiEnvironment: State<ApiEnvironment>,
    appState: State<UiState>,
    workspace: State<WorkspaceUiState>,
    requestedEnvironment: MutableState<ApiEnvironment>,
) {
    val current = apiEnvironment.value
    // The button always offers whatever environment `opposite()` returns for the current one.
    val other = current.opposite()
    SettingsCard("API environment") {
        SettingsCardText("${current.displayName}: ${current.host}")
        // Disabled while the app is busy or the workspace is mutating, so no switch can be
        // requested mid-operation.
        OutlinedButton(
            onClick = { requestedEnvironment.value = other },
            enabled = !appState.value.busy && !workspace.value.mutating,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label lowercases the target's display name inside "Use … API".
            Text("Use ${other.displayName.lowercase()} API")
        }
    }
}

/**
 * Fixed text listing supported save generations.
 */
@Composable
internal fun SupportedGamesCard() {
    SettingsCard("Supported games") {
        SettingsCardText("Game Boy to Nintendo 3DS generation save files.")
    }
}

/**
 * Fixed text about backups before Sync All writes.
 */
@Composable
internal fun ExportImportCard() {
    SettingsCard("Backups") {
        SettingsCardText("Every Sync All keeps a private backup of each save before writing it.")
    }
}

/**
 * Fixed text; no theme choice is offered.
 */
@Composable
internal fun ThemeSettingsCard() {
    SettingsCard("Theme") {
        SettingsCardText("RenvaRo uses its own colour theme.")
    }
}

@Composable
internal fun AboutCard() {
    SettingsCard("About") {
        // Version name and code come from the generated BuildConfig.
        SettingsCardText("RenvaRo ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    }
}

/**
 * Fixed terms text.
 */
@Composable
internal fun TermsCard() {
    SettingsCard("Terms") {
        SettingsCardText("Your account and its data are kept by the RenvaRo service under its terms.")
    }
}
