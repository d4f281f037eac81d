/*
 * Wraps the wide layout's location list in a medium-rounded surface. It passes the locations, the
 * caught set and the current location to GuideLocationListContent, which receives selectLocation
 * as its selection callback and firstFocusRequester as the initial focus target for a location.
 */
package dev.renvaro.android.ui.guide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import dev.renvaro.android.network.GuideLocation

/** The wide layout's location list, holding its own scroll state. */
@Composable
internal fun GuideLocationList(
    gameName: String,
    locations: List<GuideLocation>,
    location: GuideLocation,
    caught: Set<Int>,
    selectLocation: (String) -> Unit,
    firstFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // The state is passed down as locationListState, so the scroll position belongs to this
    // composable rather than to the list content.
    val locationListState = rememberLazyListState()
    Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
        Box {
            GuideLocationListContent(
                locationListState = locationListState,
                locations = locations,
                caught = caught,
                selected = location,
                initialLocationFocus = firstFocusRequester,
                onSelect = selectLocation,
                gameName = gameName,
            )
        }
    }
}
