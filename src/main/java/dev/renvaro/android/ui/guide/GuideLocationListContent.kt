/*
 * Shows a header with the game name and how many locations count as complete for the caught set,
 * then a divider and a lazily scrolled list of LocationRow items. Selection works by id: a row is
 * highlighted when its id equals the selected location's id, and clicking a row passes that id to
 * onSelect. The caller owns the scroll state and the focus requester, and the requester is
 * attached to the first row only.
 */
package dev.renvaro.android.ui.guide

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.GuideLocation

@Composable
internal fun GuideLocationListContent(
    locationListState: LazyListState,
    locations: List<GuideLocation>,
    caught: Set<Int>,
    selected: GuideLocation?,
    initialLocationFocus: FocusRequester,
    onSelect: (String) -> Unit,
    gameName: String,
) {
    // Recomputed on each recomposition from caught, so the header follows new catches; an empty
    // list gives a count of zero.
    val completeCount = locations.count { it.isComplete(caught) }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(
                gameName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // For example, with 3 of 5 locations complete this reads "3 of 5 locations complete".
            Text(
                "$completeCount of ${locations.size} locations complete",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        HorizontalDivider()
        // focusGroup makes the rows one focus group, so focus moves among the rows as a unit.
        LazyColumn(
            state = locationListState,
            modifier = Modifier
                .fillMaxSize()
                .focusGroup(),
            contentPadding = PaddingValues(vertical = 4.dp),
        ) {
            // The id is both the item key and the selection id, so ids must be unique or
            // LazyColumn throws on duplicate keys.
            items(locations, key = { it.id }) { loc ->
                LocationRow(
                    location = loc,
                    caught = caught,
                    selected = selected?.id == loc.id,
                    last = loc == locations.last(),
                    firstFocus = initialLocationFocus.takeIf { loc == locations.first() },
                    onClick = { onSelect(loc.id) },
                )
            }
        }
    }
}
