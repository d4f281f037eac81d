package dev.renvaro.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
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
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.saves.GameSaveIdSelector
import dev.renvaro.android.ui.saves.gameSaveStatus
import dev.renvaro.android.ui.theme.renvaRoCanvasOutlinedButtonColors
import dev.renvaro.android.ui.theme.renvaRoGradients
import dev.renvaro.android.ui.workspace.GameArtworkImage

/** The Sync All preview (route `preview`): the saves Sync All includes and the staged My PC batch. */
@Composable
internal fun SyncPreview(
    model: AppViewModel,
    onBack: () -> Unit,
    onBackToSetup: () -> Unit,
    onControllerHelp: () -> Unit,
    onSyncComplete: () -> Unit,
) {
    val ui by model.ui.collectAsState()
    val games by model.games.collectAsState()
    val workspace by model.workspace.state.collectAsState()
    val enabledGames = games.filter(GameRegistration::enabled)
    val batch = workspace.workspace?.pendingBatch
    val listState = rememberLazyListState()
    ControllerAnalogScrollEffect(controller = model.controllerAnalogScroll, scrollableState = listState)
    Column(Modifier.fillMaxSize().background(MaterialTheme.renvaRoGradients.background)) {
        RenvaRoDestinationBar(title = "Sync All", navigation = AppBarNavigation.BACK, onBackClick = onBack, onHelpClick = onControllerHelp)
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    if (enabledGames.isEmpty()) "No Game Save is included in Sync All." else "${enabledGames.size} Game Saves will be synced.",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold,
                )
            }
            items(enabledGames, key = GameSaveIdSelector) { game ->
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GameArtworkImage(gameCode = game.expectedGameCode, displayName = game.displayName, modifier = Modifier.size(48.dp))
                        Column(Modifier.weight(1f)) {
                            Text(game.displayName, fontWeight = FontWeight.Bold)
                            Text(gameSaveStatus(game), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            if (batch != null) {
                item {
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { SyncPreviewBatchItem(batch) }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onBackToSetup, modifier = Modifier.weight(1f), colors = MaterialTheme.renvaRoCanvasOutlinedButtonColors) { Text("Cancel") }
            Button(
                onClick = { model.sync(done = onSyncComplete) },
                enabled = !ui.busy && enabledGames.isNotEmpty(),
                modifier = Modifier.weight(1f),
            ) { Text("Sync All") }
        }
    }
}
