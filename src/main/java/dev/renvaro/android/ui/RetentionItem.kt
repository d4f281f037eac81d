/*
 * Renders a row of a minus button, a count label and a plus button for backup retention. Each
 * button sends the current value shifted by one to the view model's setBackupRetention. The label
 * and both enabled flags read the retention State passed in, so the row shows a new value only
 * once that State changes.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.ui.theme.renvaRoCanvasOutlinedButtonColors

// Backup retention stepper; the buttons keep the value between 5 and 20 sets.
@Composable
internal fun RetentionItem(model: AppViewModel, retention: State<Int>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled at 5, so from 6 one press asks for 5 and then this button turns off.
        OutlinedButton(onClick = { decrementRetention(model, retention) }, enabled = retention.value > 5, colors = MaterialTheme.renvaRoCanvasOutlinedButtonColors) {
            Text("-")
        }
        Text(retention.value.toString() + " sets per game")
        // Enabled up to 19, so the largest value it can request is 20.
        OutlinedButton(onClick = { incrementRetention(model, retention) }, enabled = retention.value < 20, colors = MaterialTheme.renvaRoCanvasOutlinedButtonColors) {
            Text("+")
        }
    }
}

/**
 * Reads the value at click time and does no clamping, so the lower bound depends on the button's
 * enabled flag.
 */
private fun decrementRetention(model: AppViewModel, retention: State<Int>) {
    model.setBackupRetention(retention.value - 1)
}

private fun incrementRetention(model: AppViewModel, retention: State<Int>) {
    model.setBackupRetention(retention.value + 1)
}
