package dev.renvaro.android.ui.guide

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.renvaro.android.network.GuideLocation
import dev.renvaro.android.ui.controllerFocusRing

/**
 * Draws one location and, when expanded, its children. Only the top row can receive selectedFocus;
 * child rows never take a requester.
 */
@Composable
internal fun LocationRow(
    location: GuideLocation,
    expanded: Boolean,
    controllerEnabled: Boolean,
    selectedFocus: FocusRequester?,
    onSelect: () -> Unit,
    onSelectChild: (String) -> Unit,
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (selectedFocus != null) Modifier.focusRequester(selectedFocus) else Modifier)
                .controllerFocusRing(MaterialTheme.shapes.small, controllerEnabled)
                .clickable(onClick = onSelect)
                .padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null count shows the name alone; otherwise the count is appended after a space,
            // for example "Cave" with 3 gives "Cave 3".
            Text(
                if (location.count == null) location.name else "${location.name} ${location.count}",
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 14.sp,
            )
            Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp))
        }
        // An expanded location with no children renders nothing extra.
        AnimatedVisibility(visible = expanded && location.children.isNotEmpty()) {
            Column {
                // Children are laid out eagerly inside the parent's lazy item, so a long child
                // list is composed all at once.
                location.children.forEach { child ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 22.dp)
                            .controllerFocusRing(MaterialTheme.shapes.small, controllerEnabled)
                            .clickable { onSelectChild(child.id) }
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (child.count == null) child.name else "${child.name} ${child.count}",
                            Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontSize = 13.sp,
                        )
                        Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
    }
}
