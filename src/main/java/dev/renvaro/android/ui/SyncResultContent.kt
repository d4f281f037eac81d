/*
 * Renders the Sync All result screen. SyncResult collects the view model's UI state and game list
 * and owns two confirmation flags. It bundles these with the nav controller into a
 * SyncResultContent, whose ColumnScope body draws one branch per outcome: applied, conflict,
 * failed, or a message when there is no result. The conflict buttons only raise a flag. SyncResult
 * then shows the matching dialog, and confirming clears the flag and calls model.sync with the
 * chosen resolution. ConflictTitle reads the shared game list to label each conflict card.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.sync.ConflictResolution
import dev.renvaro.android.sync.SyncConflict
import dev.renvaro.android.sync.SyncOutcome
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.ui.theme.renvaRoGradients

/**
 * Holds everything the body needs. The two flags are MutableState owned by SyncResult, so the
 * buttons drawn here write straight into state that SyncResult reads to decide which dialog to
 * show.
 */
private data class SyncResultContent(
    val scrollState: ScrollState,
    val result: SyncOutcome?,
    val nav: NavController,
    val games: State<List<GameRegistration>>,
    val confirmUseCloud: MutableState<Boolean>,
    val confirmKeepLocal: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension so that the scrolling column can use weight(1f) inside
     * the caller's Column. It takes the height left over and scrolls within it, rather than
     * measuring with unbounded height.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Shared by every exit button. Popping up to and including any existing "workspace" entry
        // before navigating leaves a single workspace entry on the back stack, instead of stacking
        // a new one on each return.
        val workspace = { nav.navigate("workspace") { popUpTo("workspace") { inclusive = true } } }
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // One local value drives both the when branches and the trailing check at the end of
            // the column.
            val outcome = result
            when (outcome) {
            is SyncOutcome.Applied -> {
                // PULL counts as downloaded, while PUSH, FORCE_PUSH and SEED count as uploaded.
                // For outputs PULL, PUSH, SEED and one other action, pulled is 1 and pushed is 2.
                // The "files applied" total below is still 4, because it counts every output
                // whatever its action.
                val pulled = outcome.run.outputs.count { it.action == "PULL" }; val pushed = outcome.run.outputs.count { it.action in setOf("PUSH", "FORCE_PUSH", "SEED") }
                Icon(Icons.Default.CheckCircle, null, Modifier.size(54.dp), tint = MaterialTheme.renvaRoColors.transfer); Text("All files verified", style = MaterialTheme.typography.headlineSmall)
                Text("+${outcome.run.addedSpecies.size} added · −${outcome.run.removedSpecies.size} removed · ${outcome.run.outputs.size} files applied")
                // Hidden when nothing moved either way. Each count picks "copy" only when it is
                // exactly 1.
                if (pulled > 0 || pushed > 0) Text("$pulled cloud ${if (pulled == 1) "copy" else "copies"} downloaded · $pushed device ${if (pushed == 1) "copy" else "copies"} uploaded")
                Spacer(Modifier.height(6.dp)); Button(onClick = workspace, modifier = Modifier.fillMaxWidth()) { Text("Open workspace") }
            }
            is SyncOutcome.Conflict -> {
                // all() is true on an empty list, so with no conflicts both buttons stay enabled.
                // If one of two conflicts allows only USE_CLOUD, canUseCloud is true and
                // canKeepLocal is false. A resolution is offered only when every conflict accepts
                // it.
                val canUseCloud = outcome.conflicts.all { "USE_CLOUD" in it.allowedResolutions }
                val canKeepLocal = outcome.conflicts.all { "USE_LOCAL" in it.allowedResolutions }
                Icon(Icons.Default.SyncProblem, null, Modifier.size(54.dp), tint = MaterialTheme.renvaRoColors.warning); Text("Save conflict", style = MaterialTheme.typography.headlineSmall)
                Text("Nothing was backed up or written. Choose which copy should win for the conflicting saves.")
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    outcome.conflicts.forEach { c ->
                        ElevatedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                ConflictTitle(c, games)
                                // Known reason codes get a sentence; any other code is shown as
                                // its raw text.
                                Text(when (c.reason) { "BOTH_CHANGED" -> "This device and the cloud both changed since the last successful sync."; "DEVICE_BASE_MISMATCH" -> "This device reported a different sync base than the server recorded."; "NEW_DEVICE_WITH_LOCAL_SAVE" -> "This device has an unrecognized local save and the cloud already has a different copy."; else -> c.reason })
                            }
                        }
                    }
                }
                // Only opens the confirmation dialog; nothing syncs until the user confirms there.
                Button(onClick = { confirmUseCloud.value = true }, enabled = canUseCloud, modifier = Modifier.fillMaxWidth()) { Text("Back up device, then use cloud") }
                Text("Your current device files will be backed up, then replaced by the current cloud copies.", style = MaterialTheme.typography.bodySmall)
                OutlinedButton({ confirmKeepLocal.value = true }, enabled = canKeepLocal, modifier = Modifier.fillMaxWidth()) { Text("Keep this device local copy") }
                Text("To preserve both branches, cancel, copy or export the local save, then create a separate registration and deliberately disable or relink the old branch as appropriate.", style = MaterialTheme.typography.bodySmall)
                // Leaves without choosing a resolution, so the conflict stays unresolved.
                TextButton(onClick = workspace, modifier = Modifier.fillMaxWidth()) { Text("Keep files unchanged and return to Workspace") }
            }
            is SyncOutcome.Failed -> {
                // The when lists all four dispositions without an else, so adding a new
                // disposition value makes this stop compiling until it gets a title.
                val title = when (outcome.disposition) {
                    SyncOutcome.FileDisposition.UNCHANGED -> "Sync stopped — files unchanged"
                    SyncOutcome.FileDisposition.ROLLED_BACK -> "Sync rolled back"
                    SyncOutcome.FileDisposition.ROLLBACK_FAILED -> "Rollback needs attention"
                    SyncOutcome.FileDisposition.CONFIRMATION_PENDING -> "Confirmation pending"
                }
                // The game line prefers affectedGame, adding gameCode in parentheses when both
                // exist. It falls back to gameCode alone, or is dropped when both are null. For
                // affectedGame "A" and gameCode "B" it reads "Game: A (B)". Null entries are
                // removed before joining with newlines.
                val details = listOfNotNull(
                    outcome.affectedGame?.let { game -> "Game: $game${outcome.gameCode?.let { " ($it)" } ?: ""}" } ?: outcome.gameCode?.let { "Game: $it" },
                    outcome.stage?.let { "Stage: $it" }, outcome.code?.let { "Code: $it" },
                    outcome.httpStatus?.let { "HTTP: $it" }, outcome.supportReference?.let { "Reference: $it" },
                ).joinToString("\n")
                Icon(Icons.Default.Error, null, Modifier.size(54.dp), tint = MaterialTheme.colorScheme.error); Text(title, style = MaterialTheme.typography.headlineSmall)
                Text(outcome.message)
                // When every detail is null, the joined string is empty and the card is skipped.
                if (details.isNotEmpty()) ElevatedCard(Modifier.fillMaxWidth()) { Text(details, modifier = Modifier.padding(14.dp), style = MaterialTheme.typography.bodySmall) }
            }
            null -> Text("No sync result is available.")
            }
            // Applied and Conflict draw their own exit buttons, so only Failed and a missing
            // result get this one.
            if (outcome is SyncOutcome.Failed || outcome == null) { Spacer(Modifier.height(6.dp)); Button(onClick = workspace, modifier = Modifier.fillMaxWidth()) { Text("Return to Workspace") } }
        }
    }
}

/**
 * Matches the conflict's gameSaveId against the registrations current at this composition.
 */
@Composable
private fun ConflictTitle(conflict: SyncConflict, games: State<List<GameRegistration>>) {
    // Falls back to the raw game save id when no registration matches. If several match, the
    // first one wins.
    val label = games.value.find { it.gameSaveId == conflict.gameSaveId }?.displayName ?: conflict.gameSaveId
    Text(label, fontWeight = FontWeight.SemiBold)
}

/** The Sync All result (route `result`): applied, conflicts with their two resolutions, or the failure. */
@Composable
internal fun SyncResult(model: AppViewModel, nav: NavHostController, onBack: () -> Unit, onControllerHelp: () -> Unit) {
    // ui is unwrapped with by, but games stays a State object so it can be handed down and read in
    // ConflictTitle.
    val ui by model.ui.collectAsState()
    val games = model.games.collectAsState()
    // Plain remember keeps the flags across recompositions only. If the composition is recreated,
    // they start false again and any open dialog closes.
    val confirmUseCloud = remember { mutableStateOf(false) }
    val confirmKeepLocal = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.renvaRoGradients.background)) {
        RenvaRoDestinationBar(title = "Sync All", navigation = AppBarNavigation.BACK, onBackClick = onBack, onHelpClick = onControllerHelp)
        Surface(Modifier.weight(1f).fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(16.dp)) {
                // with makes the bundle the receiver so its ColumnScope operator can be called as
                // invoke(). The bundle is rebuilt on each recomposition, while rememberScrollState
                // keeps the scroll position.
                with(SyncResultContent(rememberScrollState(), ui.syncResult, nav, games, confirmUseCloud, confirmKeepLocal)) { invoke() }
            }
        }
    }
    // Each choice asks once more, then runs Sync All again with that resolution; the new outcome
    // replaces this one.
    if (confirmUseCloud.value) {
        // Confirming clears the flag before calling sync, so the dialog closes whatever sync then
        // does. The trailing lambda passed to sync is empty.
        AlertDialog(
            onDismissRequest = { confirmUseCloud.value = false },
            title = { Text("Use the cloud copies?") },
            text = { Text("Your current device files will be backed up, then replaced by the current cloud copies.") },
            confirmButton = { TextButton(onClick = { confirmUseCloud.value = false; model.sync(ConflictResolution.USE_CLOUD) {} }) { Text("Use cloud") } },
            dismissButton = { TextButton(onClick = { confirmUseCloud.value = false }) { Text("Cancel") } },
        )
    }
    // Same pattern as the cloud dialog, but it calls sync with USE_LOCAL; the two flags are
    // separate, so each dialog opens independently.
    if (confirmKeepLocal.value) {
        AlertDialog(
            onDismissRequest = { confirmKeepLocal.value = false },
            title = { Text("Keep this device's copies?") },
            text = { Text("The cloud copies of the conflicting saves will be replaced by this device's files.") },
            confirmButton = { TextButton(onClick = { confirmKeepLocal.value = false; model.sync(ConflictResolution.USE_LOCAL) {} }) { Text("Keep local") } },
            dismissButton = { TextButton(onClick = { confirmKeepLocal.value = false }) { Text("Cancel") } },
        )
    }
}
