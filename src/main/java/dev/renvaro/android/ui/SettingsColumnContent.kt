/*
 * Builds the settings screen as a scrolling list of cards with a full-width log-out button fixed
 * below it. The caller passes read-only State holders, which go on to the cards that need them.
 * Only requestedEnvironment is mutable, and it goes to the pairing card. The update section
 * depends on the update state. The release item appears only when a release is available, and the
 * status item only when a status string is set. The check button is always present.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ApiEnvironment
import dev.renvaro.android.AppUpdateUiState
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.UiState
import dev.renvaro.android.ui.theme.renvaRoCanvasOutlinedButtonColors
import dev.renvaro.android.update.AndroidRelease
import dev.renvaro.android.workspace.WorkspaceUiState

@Composable
internal fun ColumnScope.SettingsColumnContent(
    listState: LazyListState,
    workspace: State<WorkspaceUiState>,
    apiEnvironment: State<ApiEnvironment>,
    appState: State<UiState>,
    update: State<AppUpdateUiState>,
    model: AppViewModel,
    retention: State<Int>,
    done: () -> Unit,
    requestedEnvironment: MutableState<ApiEnvironment>,
) {
    // weight(1f) gives the list the column's remaining height, so the log-out button stays on
    // screen beneath it; this is why the function needs a ColumnScope receiver.
    LazyColumn(
        modifier = Modifier.weight(1f),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { AppUpdatesSettingsCard() }
        item { RequiredSetup() }
        item { PreScrapedWebsiteCard() }
        item { NetworkSettings(workspace) }
        item { AuthenticationCard(model, appState, done) }
        item { SettingsPcServerCard() }
        item { SettingsPairingCard(apiEnvironment, appState, workspace, requestedEnvironment) }
        item { SupportedGamesCard() }
        item { ExportImportCard() }
        item { ThemeSettingsCard() }
        // Reading update.value here makes the item set follow the current update state, so the
        // release and status rows appear or vanish as it changes.
        val availableRelease: AndroidRelease? = update.value.available
        if (availableRelease != null) {
            item { with(ReleaseItemContent(availableRelease, model, update)) { render() } }
        }
        val status: String? = update.value.status
        if (status != null) {
            item { with(StatusItemContent(status)) { render() } }
        }
        // Always added, so an update check can be started whether or not a release or status is
        // shown.
        item { with(CheckButtonItem(model, update)) { render() } }
        item { AboutCard() }
        item { TermsCard() }
        item { RetentionItem(model, retention) }
    }
    // Gets the same done callback that the authentication card receives.
    OutlinedButton(onClick = { model.logout(done) }, modifier = Modifier.fillMaxWidth(), colors = MaterialTheme.renvaRoCanvasOutlinedButtonColors) {
        Text("Log out")
    }
}
