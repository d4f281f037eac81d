/*
 * Shows national dex variants as a grid of cards, or a centred message when the list is empty. The
 * public entry picks a grid state and makes a focus requester for controller focus. It then
 * measures the free space with BoxWithConstraints. The private overload of the same name turns
 * those constraints and the layout flags into card height, columns, padding and gaps, then lays
 * out cards keyed by variant id. The first card holds the focus requester, and scrolling works
 * only when both interactive and userScrollEnabled are true.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.ui.RequestInitialControllerFocus

/**
 * Entry ids become the lazy-item keys further down, so each id must be unique within entries.
 * fixedCardHeight and fixedColumns override the computed height and column count when they are not
 * null.
 */
@Composable internal fun NationalDexGridContent(entries:List<NationalDexVariant>, controllerEnabled:Boolean, gridState:LazyGridState?, emptyMessage:String, fixedCardHeight:Dp?, fitRowsToViewport:Boolean, compactCards:Boolean, fixedColumns:Int?, fullBleed:Boolean, userScrollEnabled:Boolean, selectedVariantId:String?, appearance:DexAppearanceMode, controllerFocused:Boolean, interactive:Boolean, onOpenDetails:(NationalDexVariant)->Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        if(entries.isEmpty()) Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center){Text(emptyMessage, textAlign=TextAlign.Center)}
        else {
            // remember keeps one FocusRequester across recompositions, so the requester given to
            // RequestInitialControllerFocus is the same one attached to the first card.
            val initialFocus=remember{FocusRequester()}
            RequestInitialControllerFocus(initialFocus,controllerEnabled)
            // Used only when the caller does not supply its own grid state.
            val fallbackState=rememberLazyGridState()
            // The fallback state is remembered on every pass, even when gridState is supplied, so
            // the composable call order stays the same if the caller switches between passing a
            // state and passing null.
            val effectiveGridState=gridState ?: fallbackState
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The inner grid below sizes the cards and columns inside these constraints. Scrolling
                // stops when interactive is false.
                NationalDexGridContent(fixedCardHeight, fitRowsToViewport, compactCards, fixedColumns, fullBleed, effectiveGridState, interactive && userScrollEnabled, entries, selectedVariantId, appearance, controllerFocused, interactive, onOpenDetails, initialFocus)
            }
        }
    }
}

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
    // The first matching branch wins: fixed height, then fitted-to-viewport, then compact, then
    // 112dp. For a compact grid 500dp tall, (500 - 24) / 5 = 95.2dp is clamped to 92dp, while a
    // 400dp grid gives 75.2dp.
    val actualCardHeight = when {
        fixedCardHeight != null -> fixedCardHeight
        fitRowsToViewport -> nationalDexFittedCardHeight(maxHeight)
        // Five rows share the height left after the vertical padding and the four gaps between rows.
        compactCards -> ((maxHeight - 8.dp - 16.dp) / 5).coerceIn(72.dp, 92.dp)
        else -> 112.dp
    }
    // Adaptive columns fit as many cards as the width allows, each at least 92dp wide after gaps.
    // A 400dp width with default padding and 6dp gaps yields four columns.
    val columns = if (fixedColumns != null) {
        GridCells.Fixed(fixedColumns)
    } else {
        GridCells.Adaptive(minSize = 92.dp)
    }
    // focusGroup groups the cards so directional focus moves among them as a unit.
    val gridScrollModifier = Modifier
        .fillMaxSize()
        .focusGroup()
    // fullBleed removes all padding. Non-compact grids add 12dp below the last row instead of 2dp.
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
        // Keying by id lets the grid keep item identity and scroll position when entries are
        // reordered or changed.
        itemsIndexed(
            items = entries,
            key = { _, entry -> entry.id },
        ) { index, variant ->
            val selected = variant.id == selectedVariantId
            NationalDexCard(
                variant = variant,
                selected = selected,
                hasSelection = selectedVariantId != null,
                dexAppearanceMode = dexAppearanceMode,
                controllerFocused = controllerFocused && selected,
                inputEnabled = interactive,
                compact = compactCards,
                cardHeight = actualCardHeight,
                onOpenDetails = onOpenDetails,
                modifier = if (index == 0) Modifier.focusRequester(initialFocusRequester) else Modifier,
            )
        }
    }
}
