/*
 * Renders one row of a guide's location list with the location name, its caught-over-total
 * encounter count, and a check icon when every encounter is caught or a chevron otherwise. The
 * count and the completion check both test each encounter's nationalDexNumber against the same
 * caught set, so they always agree. A divider follows every row except the one flagged last.
 */
package dev.renvaro.android.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.renvaro.android.network.GuideLocation
import dev.renvaro.android.ui.controllerFocusRing

/** Whether every encounter of this location is caught; a location without encounters counts as complete. */
internal fun GuideLocation.isComplete(caught: Set<Int>): Boolean =
    encounters.all { it.nationalDexNumber in caught }

/**
 * Draws one location with its caught/total count. Only the first row can receive firstFocus.
 */
@Composable
internal fun LocationRow(
    location: GuideLocation,
    caught: Set<Int>,
    selected: Boolean,
    last: Boolean,
    firstFocus: FocusRequester?,
    onClick: () -> Unit,
) {
    // The Column pairs the row with its trailing divider, so the divider stays outside the row's
    // tint and click area.
    Column {
        // Modifier order matters here: the tint and the click handler come before the padding, so
        // both cover the full padded area, not just the text.
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier)
                .controllerFocusRing(MaterialTheme.shapes.small)
                .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else Color.Transparent)
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                location.name,
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else null,
            )
            // Duplicate dex numbers count once per encounter. For example, encounters 1, 4, 4 with
            // caught {4} shows "2/3" and is not complete. A location with no encounters shows
            // "0/0" and the check icon.
            Text(
                "${location.encounters.count { it.nationalDexNumber in caught }}/${location.encounters.size}",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (location.isComplete(caught)) {
                Icon(Icons.Default.CheckCircle, "Complete", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = 4.dp).size(16.dp))
            } else {
                Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 4.dp).size(16.dp))
            }
        }
        // Leaving out the divider after the last row keeps the list from ending on a stray line.
        if (!last) HorizontalDivider()
    }
}
