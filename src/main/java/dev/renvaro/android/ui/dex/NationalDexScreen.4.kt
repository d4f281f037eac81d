package dev.renvaro.android.ui.dex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.dex.NationalDexUiState
import dev.renvaro.android.dex.visibleNationalDexEntries
import dev.renvaro.android.network.NationalDexVariant

@Composable
fun NationalDexDualPanelGrid(
    entries: List<NationalDexVariant>,
    mode: DexAppearanceMode = DexAppearanceMode.ALL,
    query: String,
    showDetails: Boolean,
    showNames: Boolean,
    modifier: Modifier = Modifier,
    fillAvailable: Boolean = false,
    gridState: LazyGridState? = null,
    showForms: Boolean = false,
    emptyMessage: String = "No Pokémon match these filters.",
    onOpenDetails: (NationalDexVariant) -> Unit
) {
    val geometry = nationalDexDualGridGeometry()
    // In fill mode no fixed card height is passed, and equalRows and fillHeight are turned on.
    // Otherwise every card takes the fixed height from the geometry.
    val cardHeight = if (fillAvailable) null else geometry.cardHeight
    val gridModifier = if (fillAvailable) {
        modifier
            .fillMaxSize()
    } else {
        // Outside fill mode the grid has the fixed width and height from the geometry, whatever
        // the caller's modifier allows.
        modifier
            .width(geometry.gridWidth)
            .height(geometry.gridHeight)
    }
    // The grid always uses six fixed columns and scrolls, whichever sizing mode is in use.
    NationalDexGrid(
        entries = entries,
        appearanceMode = mode,
        query = query,
        showDetails = showDetails,
        fillWidth = false,
        showNames = showNames,
        scrollable = true,
        fixedColumns = 6,
        cardHeight = cardHeight,
        equalRows = fillAvailable,
        fillHeight = fillAvailable,
        gridState = gridState,
        showForms = showForms,
        modifier = gridModifier,
        onOpenDetails = onOpenDetails,
        emptyMessage = emptyMessage
    )
}

/**
 * The filter runs again only when one of these keys changes. If visibleNationalDexEntries starts
 * reading another field of state, add that field here too, or the list will stay stale.
 */
@Composable
private fun rememberVisibleNationalDexEntries(state: NationalDexUiState): List<NationalDexVariant> =
    remember(
        state.catalog,
        state.search,
        state.generation,
        state.type,
        state.ownership,
        state.appearance,
        state.showForms,
    ) {
        visibleNationalDexEntries(state)
    }

/**
 * The message panel fills its parent and centres the text, with 20dp of padding.
 */
@Composable
private fun NationalDexPresentationMessage(message: String) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        modifier = Modifier.fillMaxSize()
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}
