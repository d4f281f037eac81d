/*
 * Renders one bulk action option as a label, plus a dimmed explanation line when the option is
 * disabled and focused, all tinted from the caller's color.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.renvaro.android.workspace.BulkActionOption

/**
 * Draws no background and handles no clicks, so the caller supplies both and picks contentColor to
 * contrast with its own surface.
 */
@Composable
internal fun BulkActionOptionContent(
    option: BulkActionOption,
    focused: Boolean,
    contentColor: Color,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // A disabled label takes contentColor at alpha 0.58, and focus raises the weight from
        // Medium to Bold.
        Text(
            text = option.label,
            color = if (option.enabled) contentColor else contentColor.copy(alpha = 0.58f),
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
        )
        // The reason a disabled option can't be used is shown only while it is focused.
        val reason = option.reason.takeIf { focused && !option.enabled }
        // The value is null when the option has no reason, is enabled, or is unfocused.
        if (reason != null) {
            // At alpha 0.72, the reason reads stronger than the disabled label above it.
            Text(
                text = reason,
                color = contentColor.copy(alpha = 0.72f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
