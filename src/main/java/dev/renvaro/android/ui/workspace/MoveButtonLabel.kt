/*
 * Text content for the move button: Move now when the pending move is immediate, otherwise Stage
 * move.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.renvaro.android.workspace.PendingMove

private class MoveButtonLabel(private val move: PendingMove) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (move.immediate) "Move now" else "Stage move")
    }
}
