package dev.renvaro.android.ui.dex

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.network.NationalDexVariant

@Composable
private fun BoxWithConstraintsScope.NationalDexGridContent(
    fixedCardHeight: Dp?,
    fitRowsToViewport: Boolean,
    compactCards: Boolean,
    fixedColumns: Int?,
    fullBleed: Boolean,
    resolvedGridState: LazyGridState,
    userScrollEnabled: Boolean,
    entries: List<NationalDexVariant>,
    selectedVariantId: String?,
    dexAppearanceMode: DexAppearanceMode,
    controllerFocused: Boolean,
    interactive: Boolean,
    onOpenDetails: (NationalDexVariant) -> Unit,
    initialFocusRequester: FocusRequester,
) {
    // Height precedence is fixed, then fitted to the viewport, then compact, then 112dp. For
    // example, a compact grid with maxHeight 480dp gives (480 - 24) / 5 = 91.2dp, inside the
    // 72..92dp clamp.
    val actualCardHeight = when {
        fixedCardHeight != null -> fixedCardHeight
        fitRowsToViewport -> nationalDexFittedCardHeight(maxHeight)
        // Five rows share the height left after the vertical padding and the four gaps between rows.
        compactCards -> ((maxHeight - 8.dp - 16.dp) / 5).coerceIn(72.dp, 92.dp)
        else -> 112.dp
    }
    val columns = if (fixedColumns != null) {
        GridCells.Fixed(fixedColumns)
    } else {
        // Fits as many columns of at least 92dp as the width allows.
        GridCells.Adaptive(minSize = 92.dp)
    }
    val gridScrollModifier = Modifier
        .fillMaxSize()
        .focusGroup()
    // A full-bleed grid drops all padding. Otherwise the non-compact grid leaves 12dp below its
    // last row.
    val contentPadding = PaddingValues(
        start = if (fullBleed) 0.dp else if (compactCards) 4.dp else 2.dp,
        top = if (fullBleed) 0.dp else if (compactCards) 4.dp else 2.dp,
        end = if (fullBleed) 0.dp else if (compactCards) 4.dp else 2.dp,
        bottom = if (fullBleed) 0.dp else if (compactCards) 4.dp else 12.dp,
    )
    val gap = if (compactCards) 4.dp else 6.dp
    LazyVerticalGrid(
        columns = columns,
        state = resolvedGridState,
        modifier = gridScrollModifier,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalArrangement = Arrangement.spacedBy(gap),
        userScrollEnabled = userScrollEnabled,
    ) {
        // Keys must be unique, so two entries with the same id would make the grid throw.
        itemsIndexed(
            items = entries,
            key = { _, entry -> entry.id },
        ) { index, variant ->
            val selected = variant.id == selectedVariantId
            // Only the selected card shows controller focus. Only the first card carries
            // initialFocusRequester, so with empty entries nothing is attached to it.
            NationalDexCard(
                variant = variant,
                selected = selected,
                hasSelection = selectedVariantId != null,
                dexAppearanceMode = dexAppearanceMode,
                controllerFocused = controllerFocused && selected,
                screenshotDexInputEnabled = interactive,
                screenshotDexMode = compactCards,
                cardHeight = actualCardHeight,
                onOpenDetails = onOpenDetails,
                modifier = if (index == 0) Modifier.focusRequester(initialFocusRequester) else Modifier,
            )
        }
    }
}
