package dev.renvaro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renvaro.android.AppUpdatePromptContext
import dev.renvaro.android.update.AndroidRelease

/** Offers a newer release: "Later" dismisses the offer for that version, the other button downloads it. */
@Composable
internal fun UpdateOfferDialog(
    update: AndroidRelease,
    checking: Boolean,
    downloading: Boolean,
    downloadProgress: Int?,
    promptContext: AppUpdatePromptContext,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        // A running download cannot be dismissed.
        onDismissRequest = { if (!downloading) onDismiss() },
        title = { Text("RenvaRo ${update.version}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "Version ${update.version} is available", fontWeight = FontWeight.Bold)
                Text(
                    text = update.releaseNotes.ifBlank { "A new RenvaRo release is ready." },
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (downloading) {
                    if (downloadProgress != null) {
                        LinearProgressIndicator(progress = { downloadProgress / 100f }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onConfirm, enabled = !checking && !downloading) {
                UpdateOfferDownloadLabel(downloading, checking, promptContext)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !downloading) {
                UpdateOfferLaterLabel(promptContext)
            }
        },
    )
}
