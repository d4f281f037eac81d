package dev.renvaro.android.ui.dex

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.NationalDexFilterPicker
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.dex.NationalDexUiState

private val NationalDexExpandedFilterWidth = 560.dp
internal val NationalDexFormsFilterWidth = 96.dp
internal val NationalDexCompactFilterHeight = 56.dp

// Wide enough to lay all filters out in a single fixed row instead of a scrolling one.
fun usesExpandedNationalDexFilterRow(availableWidth: Dp): Boolean =
    availableWidth >= NationalDexExpandedFilterWidth

@Composable
private fun CompactNationalDexFilters(
    state: NationalDexUiState,
    store: NationalDexStore,
    onOpenFilter: (NationalDexFilterPicker) -> Unit
) {
    // BoxWithConstraints supplies the width this composable was actually given, so the layout
    // choice follows the parent's space rather than the screen width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        if (usesExpandedNationalDexFilterRow(maxWidth)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .focusGroup()
                    .testTag("national-dex-filter-row"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The four labeled filters share whatever width is left after the fixed-width
                // Forms filter and the four 8dp gaps. At the 560dp threshold that is (560 − 96 −
                // 32) / 4 = 108dp each.
                val labeledModifier = Modifier.weight(1f).height(NationalDexCompactFilterHeight)
                GenerationFilter(state, labeledModifier) { onOpenFilter(NationalDexFilterPicker.GENERATION) }
                TypeFilter(state, labeledModifier) { onOpenFilter(NationalDexFilterPicker.TYPE) }
                OwnershipFilter(state, labeledModifier) { onOpenFilter(NationalDexFilterPicker.OWNERSHIP) }
                AppearanceFilter(state, labeledModifier) { onOpenFilter(NationalDexFilterPicker.APPEARANCE) }
                FormsFilter(
                    state,
                    store,
                    Modifier.width(NationalDexFormsFilterWidth).height(NationalDexCompactFilterHeight),
                    compact = true
                )
            }
        } else {
            LazyRow(
                Modifier
                    .fillMaxWidth()
                    .focusGroup()
                    .testTag("national-dex-filter-row"),
                contentPadding = PaddingValues(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item { GenerationFilter(state) { onOpenFilter(NationalDexFilterPicker.GENERATION) } }
                item { TypeFilter(state) { onOpenFilter(NationalDexFilterPicker.TYPE) } }
                item { OwnershipFilter(state) { onOpenFilter(NationalDexFilterPicker.OWNERSHIP) } }
                item { AppearanceFilter(state) { onOpenFilter(NationalDexFilterPicker.APPEARANCE) } }
                item { FormsFilter(state, store) }
            }
        }
    }
}

@Composable
internal fun GenerationFilter(
    state: NationalDexUiState,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    onClick: () -> Unit
) {
    // A null generation means no generation filter is applied, so the button reads "All
    // generations". A value of 3 reads "Gen 3".
    val summary = state.generation?.let { "Gen $it" } ?: "All generations"
    DexFilterButton("Generation", summary, modifier.testTag("national-dex-filter-generation"), enabled, onClick = onClick)
}
