/*
 * Picks one of two arrangements for the guide screen from the space in the enclosing
 * BoxWithConstraints. When useWideGuideLayout accepts the size, a location list of clamped width
 * sits beside the encounter panel. Otherwise the locations become a scrolling strip of filter
 * chips above the panel. Both branches give GuideEncounterPanel the same location, caught set,
 * missing-only flag and callbacks, so filtering behaves the same in either layout. One
 * FocusRequester is shared: the wide list receives it as firstFocusRequester, and in the strip it
 * attaches only to the selected chip.
 */
package dev.renvaro.android.ui.guide

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import dev.renvaro.android.guide.GuideUiState
import dev.renvaro.android.network.GuideEncounter
import dev.renvaro.android.network.GuideLocation
import dev.renvaro.android.network.GuideResponse
import dev.renvaro.android.network.GuideSpecies
import dev.renvaro.android.ui.controllerFocusRing

/**
 * The caller owns compactLocationListState, so the strip's scroll position outlives this function;
 * only the narrow branch reads it.
 */
@Composable
internal fun BoxWithConstraintsScope.GuideContentBoxLayout(
    response: GuideResponse,
    location: GuideLocation,
    caught: Set<Int>,
    selectLocation: (String) -> Unit,
    initialLocationFocus: FocusRequester,
    state: GuideUiState,
    setMissingOnly: (Boolean) -> Unit,
    onOpenEncounter: (GuideEncounter, GuideSpecies) -> Unit,
    compactLocationListState: LazyListState,
) {
    // Dp values are truncated to whole numbers, so 599.9dp of width counts as 599 and selects the
    // narrow layout.
    val wideLayout = useWideGuideLayout(
        maxWidth.value.toInt(),
        maxHeight.value.toInt(),
    )
    if (wideLayout) {
        // Location list beside the encounter panel
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The list takes 31% of the width, clamped to 230–340dp: 800dp gives 248dp, 600dp
            // gives 186dp raised to 230dp, and 1200dp gives 372dp cut to 340dp.
            GuideLocationList(
                gameName = response.game.name,
                locations = response.game.locations,
                location = location,
                caught = caught,
                selectLocation = selectLocation,
                firstFocusRequester = initialLocationFocus,
                modifier = Modifier
                    .width((this@GuideContentBoxLayout.maxWidth * 0.31f).coerceIn(230.dp, 340.dp))
                    .fillMaxHeight(),
            )
            // weight(1f) gives the panel all the width left after the list and the 6dp gap.
            GuideEncounterPanel(
                location = location,
                speciesList = response.species,
                caught = caught,
                missingOnly = state.missingOnly,
                setMissingOnly = setMissingOnly,
                onOpenEncounter = onOpenEncounter,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }
    } else {
        // Horizontal location strip above the encounter panel
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // focusGroup groups the chips so focus traversal treats the strip as one unit.
            LazyRow(
                modifier = Modifier.focusGroup(),
                state = compactLocationListState,
                contentPadding = PaddingValues(horizontal = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Location ids serve as item keys, so they must be unique within the game; stable
                // keys let each chip keep its state when the list changes.
                items(
                    items = response.game.locations,
                    key = { it.id },
                ) { guideLocation ->
                    GuideLocationItem(
                        location = guideLocation,
                        selectedLocation = location,
                        selectLocation = selectLocation,
                        initialLocationFocus = initialLocationFocus,
                    )
                }
            }
            // Here weight(1f) takes the height left under the strip rather than the width.
            GuideEncounterPanel(
                location = location,
                speciesList = response.species,
                caught = caught,
                missingOnly = state.missingOnly,
                setMissingOnly = setMissingOnly,
                onOpenEncounter = onOpenEncounter,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }
    }
}

/** Wide enough for the location list beside the encounter panel. */
internal fun useWideGuideLayout(widthDp: Int, heightDp: Int): Boolean = widthDp >= 600 && heightDp >= 320

/** One location chip in the narrow layout's strip; the selected chip takes the initial focus. */
@Composable
internal fun GuideLocationItem(
    location: GuideLocation,
    selectedLocation: GuideLocation,
    selectLocation: (String) -> Unit,
    initialLocationFocus: FocusRequester,
) {
    // Ids are compared rather than whole objects, so another instance with the same id still
    // counts as selected.
    val selected = location.id == selectedLocation.id
    // LazyRow composes only the chips in view, so the requester is attached only while the
    // selected chip is composed.
    FilterChip(
        selected = selected,
        onClick = { selectLocation(location.id) },
        label = { Text(location.name, maxLines = 1) },
        colors = FilterChipDefaults.filterChipColors(labelColor = MaterialTheme.colorScheme.onBackground),
        modifier = Modifier
            .then(if (selected) Modifier.focusRequester(initialLocationFocus) else Modifier)
            .controllerFocusRing(MaterialTheme.shapes.small),
    )
}
