package dev.renvaro.android.ui.guide

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import dev.renvaro.android.network.GuideLocation

@Composable
private fun GuideLocationList(
    locations: List<GuideLocation>,
    selectedLocationId: String?,
    controllerEnabled: Boolean,
    selectedFocus: FocusRequester,
    selectLocation: (String) -> Unit,
) {
    // Keyed on both the selection and the list, so expansion is recomputed when either changes.
    val expanded = remember(selectedLocationId, locations) { expandedLocationIds(locations, selectedLocationId) }
    LazyColumn {
        // Location ids must be unique, because duplicate keys make LazyColumn throw.
        items(locations, key = GuideLocation::id) { location ->
            LocationRow(
                location = location,
                expanded = location.id in expanded,
                controllerEnabled = controllerEnabled,
                selectedFocus = selectedFocus.takeIf { location.id == selectedLocationId },
                onSelect = { selectLocation(location.id) },
                onSelectChild = selectLocation,
            )
        }
    }
}
