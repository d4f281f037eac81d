package dev.renvaro.android.ui.dex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.NationalDexControllerZone
import dev.renvaro.android.dex.NationalDexFilterPicker
import dev.renvaro.android.dex.NationalDexFilterTarget
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.dex.NationalDexUiState
import dev.renvaro.android.network.NationalDexCatalog
import dev.renvaro.android.ui.theme.renvaRoColors

// This file shows part of the NationalDexScreen.kt top-level declarations. This part builds the
// national dex filter panel: its surface, its search field, the filter rows and the progress bar.
// Members used here but declared in other parts:
// @Composable
// private fun CompactNationalDexFilters(state: NationalDexUiState, store: NationalDexStore, onOpenFilter: (NationalDexFilterPicker) -> Unit)
// @Composable
// fun GenerationFilter(state: NationalDexUiState, modifier: Modifier, focused: Boolean, onClick: () -> Unit)
// @Composable
// fun AppearanceFilter(state: NationalDexUiState, modifier: Modifier, focused: Boolean, onClick: () -> Unit)
// @Composable
// fun FormsFilter(state: NationalDexUiState, store: NationalDexStore, modifier: Modifier, focused: Boolean, controllerActive: Boolean, compact: Boolean)
// @Composable
// private fun DexFilterButton(label: String, selected: String, modifier: Modifier, focused: Boolean, detail: String?, active: Boolean, onClick: () -> Unit)
// By name only: OwnershipFilter, TypeFilter
@Composable
fun NationalDexFilters(state: NationalDexUiState, catalog: NationalDexCatalog, store: NationalDexStore, onOpenFilter: (NationalDexFilterPicker) -> Unit, compact: Boolean, controllerNavigationActive: Boolean, resultCount: Int, modifier: Modifier = Modifier) {
    // The thick focus-ring border appears only while controller navigation is active and the
    // controller zone is FILTERS. In touch mode the border stays 1.dp even if the stored zone is
    // FILTERS.
    val controllerZoneFocused = controllerNavigationActive && state.controllerZone == NationalDexControllerZone.FILTERS
    Surface(modifier = modifier.testTag("national-dex-filters"), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface, border = BorderStroke(if (controllerZoneFocused) 3.dp else 1.dp, if (controllerZoneFocused) MaterialTheme.renvaRoColors.focusRing else MaterialTheme.colorScheme.outline)) {
        // Controller mode uses tighter padding and row spacing than touch mode.
        Column(modifier = Modifier.padding(if (compact || controllerNavigationActive) 8.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(if (controllerNavigationActive) 3.dp else 8.dp)) {
            if (controllerNavigationActive) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Filters", fontWeight = FontWeight.Bold)
                }
                // In controller mode search is a button, not a text field. A blank query shows the
                // placeholder. The click sets the zone, then the target, then opens search, so the
                // focused row matches what was opened.
                DexFilterButton(label = "Search", selected = state.search.ifBlank { "Name or number" }, modifier = Modifier.fillMaxWidth(), focused = controllerZoneFocused && state.controllerFilterTarget == NationalDexFilterTarget.SEARCH, active = false) {
                    store.focusControllerZone(NationalDexControllerZone.FILTERS)
                    store.focusFilterTarget(NationalDexFilterTarget.SEARCH)
                    store.openSearch()
                }
            } else OutlinedTextField(value = state.search, onValueChange = remember(store) { { value: String -> store.setSearch(value) } }, modifier = Modifier.fillMaxWidth(), label = { Text("Search by name or number") }, leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }, singleLine = true)
            // Compact layout replaces the five full-width rows below with
            // CompactNationalDexFilters.
            if (compact) CompactNationalDexFilters(state, store, onOpenFilter) else {
                GenerationFilter(state, Modifier.fillMaxWidth(), controllerZoneFocused && state.controllerFilterTarget == NationalDexFilterTarget.GENERATION) {
                    // Focus is moved only in controller mode. A touch tap just opens the picker
                    // and leaves the stored zone and target alone.
                    if (controllerNavigationActive) {
                        store.focusControllerZone(NationalDexControllerZone.FILTERS)
                        store.focusFilterTarget(NationalDexFilterTarget.GENERATION)
                    }
                    onOpenFilter(NationalDexFilterPicker.GENERATION)
                }
                TypeFilter(state, Modifier.fillMaxWidth(), controllerZoneFocused && state.controllerFilterTarget == NationalDexFilterTarget.TYPE) {
                    if (controllerNavigationActive) {
                        store.focusControllerZone(NationalDexControllerZone.FILTERS)
                        store.focusFilterTarget(NationalDexFilterTarget.TYPE)
                    }
                    onOpenFilter(NationalDexFilterPicker.TYPE)
                }
                OwnershipFilter(state, Modifier.fillMaxWidth(), controllerZoneFocused && state.controllerFilterTarget == NationalDexFilterTarget.OWNERSHIP) {
                    if (controllerNavigationActive) {
                        store.focusControllerZone(NationalDexControllerZone.FILTERS)
                        store.focusFilterTarget(NationalDexFilterTarget.OWNERSHIP)
                    }
                    onOpenFilter(NationalDexFilterPicker.OWNERSHIP)
                }
                AppearanceFilter(state, Modifier.fillMaxWidth(), controllerZoneFocused && state.controllerFilterTarget == NationalDexFilterTarget.APPEARANCE) {
                    if (controllerNavigationActive) {
                        store.focusControllerZone(NationalDexControllerZone.FILTERS)
                        store.focusFilterTarget(NationalDexFilterTarget.APPEARANCE)
                    }
                    onOpenFilter(NationalDexFilterPicker.APPEARANCE)
                }
                FormsFilter(state, store, Modifier.fillMaxWidth(), controllerZoneFocused && state.controllerFilterTarget == NationalDexFilterTarget.FORMS, controllerNavigationActive)
                // Takes the Column's leftover height, pushing the divider, counts and progress bar
                // to the bottom. This happens only in the non-compact layout.
                Spacer(Modifier.weight(1f))
            }
            HorizontalDivider()
            Text("$resultCount visible · ${catalog.ownedSpeciesCount} species owned", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The lambda reads both counts each time it runs, so progress follows the current
            // values while the same catalog object is kept. coerceAtLeast(1) avoids dividing by
            // zero: with 0 species and 0 owned, progress is 0f. With 150 owned of 1025, progress
            // is about 0.146.
            LinearProgressIndicator(remember(catalog) { { catalog.ownedSpeciesCount / catalog.speciesCount.coerceAtLeast(1).toFloat() } }, Modifier.fillMaxWidth().clip(CircleShape), color = MaterialTheme.renvaRoColors.cloud, trackColor = MaterialTheme.colorScheme.outlineVariant)
            // Shown only when state.error is non-null, and cut to two lines with an ellipsis.
            state.error?.let { Text("Refresh failed: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
    }
}
