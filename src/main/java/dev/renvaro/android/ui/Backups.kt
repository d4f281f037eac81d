/*
 * Renders the account's backup records as a scrolling list of cards. Each record is matched by
 * save id against the registered games for its title. The `ui`, `backups` and `games` flows are
 * collected as Compose state, so any change to them recomposes the list and recomputes which rows
 * are the latest. A Restore button appears only on a save's newest row, and only while that save
 * is still registered.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.data.BackupRecord
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.AppDestination
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.theme.renvaRoGradients
import java.text.DateFormat
import java.util.Date

/** The account's private backups (route `backups`), newest first; each save's newest one can be restored. */
@Composable
internal fun Backups(
    model: AppViewModel,
    @Suppress("UNUSED_PARAMETER") nav: NavHostController,
    openAppMenu: () -> Unit,
    openControllerHelp: () -> Unit,
) {
    // Only the busy flag is read from `ui`; while it is set, every Restore button is disabled.
    val ui by model.ui.collectAsState()
    val backups by model.backups.collectAsState()
    val games by model.games.collectAsState()
    // The same list state goes to the analog scroll effect and to the LazyColumn below, so
    // controller scrolling moves the list that is on screen.
    val listState = rememberLazyListState()
    ControllerAnalogScrollEffect(controller = model.controllerAnalogScroll, scrollableState = listState)
    // The list is newest first, so the first row of each save is its latest backup.
    val latestIds = backups.distinctBy(BackupRecord::gameSaveId).mapTo(mutableSetOf(), BackupRecord::id)
    Column(Modifier.fillMaxSize().background(MaterialTheme.renvaRoGradients.background)) {
        RenvaRoDestinationBar(
            title = AppDestination.BACKUPS.title,
            navigation = AppBarNavigation.MENU,
            onMenuClick = openAppMenu,
            onHelpClick = openControllerHelp,
        )
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // An empty list gets one hint row instead, and the `items` call below adds nothing.
            if (backups.isEmpty()) {
                item { Text("No backups yet. Sync All backs up each save before writing it.", color = MaterialTheme.colorScheme.onBackground) }
            }
            // Rows are keyed by record id, so a card keeps its identity when a newer backup is
            // added at the top.
            items(backups, key = BackupRecord::id) { backup ->
                val game = games.firstOrNull { it.gameSaveId == backup.gameSaveId }
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f)) {
                            // A backup whose save is no longer registered falls back to its raw
                            // save id as the title.
                            Text(game?.displayName ?: backup.gameSaveId, fontWeight = FontWeight.Bold)
                            // `createdAtEpochMs` is milliseconds since the epoch, formatted with
                            // the device's default date-time style and locale.
                            Text(DateFormat.getDateTimeInstance().format(Date(backup.createdAtEpochMs)), style = MaterialTheme.typography.bodySmall)
                        }
                        // Both checks are needed: `model.restore` takes a registration, so a
                        // missing game shows no button, and `latestIds` hides it on older rows.
                        // For example, with backups [A2, B1, A1] and A2 the newest, `latestIds`
                        // holds A2 and B1, so A1 shows no button.
                        if (game != null && backup.id in latestIds) {
                            OutlinedButton(onClick = { model.restore(game) }, enabled = !ui.busy) { Text("Restore") }
                        }
                    }
                }
            }
        }
    }
}
