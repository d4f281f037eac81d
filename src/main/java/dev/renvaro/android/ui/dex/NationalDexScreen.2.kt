package dev.renvaro.android.ui.dex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.ui.theme.RenvaRoTheme
import dev.renvaro.android.ui.theme.renvaRoGradients

// Top-level presentation composable: picks between a status message, a loading
// indicator, an empty-catalog message and the lower grid.
@Composable
fun NationalDexPresentation(
    store: NationalDexStore,
    interactive: Boolean = true,
    status: String? = null,
) {
    val state by store.state.collectAsState()
    RenvaRoTheme {
        // Called before the branch, so it runs on every composition even while no grid is shown.
        val entries = rememberVisibleNationalDexEntries(state)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.renvaRoGradients.background),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                // Status wins over every other branch, but only when the screen is
                // non-interactive; interactive screens ignore it.
                !interactive && status != null ->
                    NationalDexPresentationMessage(status)
                // The spinner shows only before a catalog exists; reloading while a catalog is
                // already present keeps the grid on screen.
                state.loading && state.catalog == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = RenvaRoPalette.canvasAccent)
                    }
                // An error is shown only while no catalog exists; once one is loaded, state.error
                // is not displayed here.
                state.catalog == null ->
                    NationalDexPresentationMessage(
                        state.error ?: "Open National Pokédex on the upper screen to load your collection.",
                    )
                // Rebuild the grid whenever the catalog or any filter changes.
                else -> key(
                    state.catalog,
                    state.search,
                    state.generation,
                    state.type,
                    state.ownership,
                    state.appearance,
                    state.showForms,
                ) {
                    // Anything this grid remembers is discarded whenever one of the keys above
                    // changes, so each catalog or filter combination starts fresh.
                    NationalDexScrollableLowerGrid(
                        state,
                        entries,
                        store,
                        interactive,
                    )
                }
            }
        }
    }
}
