/*
 * Shows a staged PC batch as a bold heading over a line of small text that adds a fixed
 * device-linking requirement to the batch description.
 */
package dev.renvaro.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import dev.renvaro.android.network.PcPendingBatch

@Composable
internal fun SyncPreviewBatchItem(batch: PcPendingBatch) {
    Text("Staged PC changes", fontWeight = FontWeight.Bold)
    // A period joins the two parts, so the description "Two saves" becomes "Two saves. Every save
    // touched…".
    Text(
        batch.description + ". Every save touched by this batch must be linked on this Android device.",
        style = MaterialTheme.typography.bodySmall,
    )
}
