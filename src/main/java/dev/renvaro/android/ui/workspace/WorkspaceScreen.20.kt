package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.PcGame
import dev.renvaro.android.ui.theme.renvaRoColors

// Shown when there is no cloud Game Save to open yet.
@Composable
private fun EmptyGameState(onOpenGames: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Surface(
            modifier = Modifier.size(72.dp),
            shape = CircleShape,
            color = MaterialTheme.renvaRoColors.saveFileContainer,
        ) {
            // The icon is decorative, with a null description; the heading text carries the
            // meaning for screen readers.
            Icon(
                imageVector = Icons.Default.Computer,
                contentDescription = null,
                modifier = Modifier.padding(18.dp),
                tint = MaterialTheme.renvaRoColors.saveFile,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text("No cloud Game Saves yet", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Add or enable a Game Save first. Once RenvaRo has a verified cloud snapshot, My PC can open it even when its local file is linked to a different device.",
            modifier = Modifier.widthIn(max = 460.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        // A null onOpenGames means this screen cannot navigate to game management, so a hint
        // pointing to the primary screen takes the button's place.
        if (onOpenGames != null) {
            Button(onClick = onOpenGames) { Text("Manage games") }
        } else {
            Text(
                "Continue setup on the primary screen.",
                color = MaterialTheme.renvaRoColors.saveFile,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

// Shown when the selected game has no cloud snapshot that can be opened here.
@Composable
private fun UnavailableGame(game: PcGame, onOpenGames: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.renvaRoColors.warning,
        )
        Spacer(Modifier.height(10.dp))
        Text("Cloud snapshot needed", style = MaterialTheme.typography.titleLarge)
        Text(
            text = game.unavailableReason
                ?: "Sync ${game.displayName} once from any linked device. After that, its PC stays available here without a local file link.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // Same rule as the empty state: without onOpenGames, text replaces the button and says
        // where the first sync can be done.
        if (onOpenGames != null) {
            OutlinedButton(onClick = onOpenGames) { Text("Open games") }
        } else {
            Text(
                "Complete the first sync from the primary screen or another device.",
                color = MaterialTheme.renvaRoColors.saveFile,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
