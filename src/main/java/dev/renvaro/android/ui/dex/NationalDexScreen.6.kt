package dev.renvaro.android.ui.dex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.NationalDexControllerZone
import dev.renvaro.android.dex.NationalDexFilterPicker
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.dex.NationalDexUiState
import dev.renvaro.android.dex.dualNationalDexWindow
import dev.renvaro.android.dex.effectiveNationalDexAppearance
import dev.renvaro.android.network.NationalDexVariant

// Lays out the filters and the dex grid: filters beside the upper panel grid in dual-display mode,
// side by side on wide landscape screens, stacked in a column otherwise.
@Composable
private fun NationalDexContent(
    state: NationalDexUiState,
    store: NationalDexStore,
    controllerEnabled: Boolean,
    onOpenDetails: (NationalDexVariant) -> Unit,
    onOpenFilter: (NationalDexFilterPicker) -> Unit,
    dualDisplay: Boolean,
    modifier: Modifier = Modifier,
) {
    // Throws IllegalArgumentException when the catalog is null, so this content must only be shown
    // after the catalog has loaded.
    val catalog = requireNotNull(state.catalog)
    val visibleEntries = rememberVisibleNationalDexEntries(state)
    // The window is recomputed only when the visible entries, the selection or the window start
    // change, not on every recomposition.
    val dualWindow = remember(visibleEntries, state.selectedVariantId, state.dexWindowStart) {
        dualNationalDexWindow(
            entries = visibleEntries,
            selectedVariantId = state.selectedVariantId,
            windowStart = state.dexWindowStart,
        )
    }
    BoxWithConstraints(
        modifier = modifier.padding(8.dp),
    ) {
        // Both conditions are needed: an 800×600 dp box is wide, while an 800×900 dp box stays
        // stacked because it is taller than wide.
        val wideGrid = maxWidth >= 760.dp && maxWidth > maxHeight
        // Dual-display mode takes priority over the width check, so wideGrid has no effect in this
        // branch.
        if (dualDisplay) {
            val geometry = nationalDexDualGridGeometry()
            // The filters take the grid's height so the two line up, and become read-only while a
            // controller modal is open. In the other two layouts they are never editable.
            NationalDexFilters(
                state = state,
                catalog = catalog,
                store = store,
                onOpenFilter = onOpenFilter,
                compact = false,
                editable = !state.controllerModalActive,
                resultCount = visibleEntries.size,
                modifier = Modifier
                    .width(176.dp)
                    .height(geometry.gridHeight)
                    .align(Alignment.CenterStart),
            )
            // Only the upper window is drawn here. The selected card shows focus only while no
            // controller modal is open and the controller zone is GRID.
            NationalDexDualPanelGrid(
                window = dualWindow.upper,
                appearance = effectiveNationalDexAppearance(state),
                selectedVariantId = state.selectedVariantId,
                selectedCardFocused = !state.controllerModalActive &&
                    state.controllerZone == NationalDexControllerZone.GRID,
                controllerEnabled = !state.controllerModalActive,
                onOpenDetails = onOpenDetails,
                modifier = Modifier.align(Alignment.Center),
            )
        } else if (wideGrid) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                NationalDexFilters(
                    state = state,
                    catalog = catalog,
                    store = store,
                    onOpenFilter = onOpenFilter,
                    compact = false,
                    editable = false,
                    resultCount = visibleEntries.size,
                    modifier = Modifier
                        .width(246.dp)
                        .fillMaxHeight(),
                )
                // weight(1f) gives the grid the width left after the fixed 246 dp filter column
                // and the 8 dp gap.
                NationalDexGrid(
                    entries = visibleEntries,
                    appearance = effectiveNationalDexAppearance(state),
                    null,
                    false,
                    controllerEnabled = controllerEnabled,
                    focusEnabled = !state.controllerModalActive,
                    false,
                    null,
                    onOpenDetails = onOpenDetails,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                NationalDexFilters(
                    state = state,
                    catalog = catalog,
                    store = store,
                    onOpenFilter = onOpenFilter,
                    compact = true,
                    editable = false,
                    resultCount = visibleEntries.size,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The grid takes the height left below the compact filters.
                NationalDexGrid(
                    entries = visibleEntries,
                    appearance = effectiveNationalDexAppearance(state),
                    null,
                    false,
                    controllerEnabled = controllerEnabled,
                    focusEnabled = !state.controllerModalActive,
                    false,
                    null,
                    onOpenDetails = onOpenDetails,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            }
        }
    }
}
