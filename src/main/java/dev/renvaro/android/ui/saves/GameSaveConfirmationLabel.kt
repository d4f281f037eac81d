/*
 * Confirm-button text inside a Row: "Remove" when deleting is true, otherwise "Unlink device".
 */
package dev.renvaro.android.ui.saves

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GameSaveConfirmationLabel(deleting: Boolean) {
    Text(if (deleting) "Remove" else "Unlink device")
}
