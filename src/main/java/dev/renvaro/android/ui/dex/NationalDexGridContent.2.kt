package dev.renvaro.android.ui.dex

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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

@Composable private fun NationalDexGridContent(entries:List<NationalDexVariant>, controllerEnabled:Boolean, gridState:LazyGridState?, emptyMessage:String, fixedCardHeight:Dp, fitRowsToViewport:Boolean, compactCards:Boolean, fixedColumns:Int?, fullBleed:Boolean, userScrollEnabled:Boolean, selectedVariantId:String?, appearance:DexAppearanceMode, controllerFocused:Boolean, interactive:Boolean, onOpenDetails:(NationalDexVariant)->Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // An empty list shows only the message, so no focus request is made.
        if(entries.isEmpty()) Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center){Text(emptyMessage, textAlign=TextAlign.Center)}
        else {
            val initialFocus=remember{FocusRequester()}
            RequestInitialControllerFocus(initialFocus,controllerEnabled)
            // Used only when the caller does not supply its own grid state.
            val fallbackState=rememberLazyGridState()
            val effectiveGridState=gridState ?: fallbackState
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Card height drops to 82% when compact and is capped at half the viewport height,
                // so at least two rows stay visible.
                val desiredCardHeight=(if(compactCards) fixedCardHeight*0.82f else fixedCardHeight).coerceAtMost(maxHeight/2)
                val verticalSpacing=if(compactCards) 5.dp else 10.dp
                val sidePadding=if(fullBleed) 0.dp else 8.dp
                // Columns fit the width after padding, with one gap added back, to cards 0.48 of
                // their height wide plus a gap. At 400dp wide, 8dp padding and 200dp cards:
                // 394/106 gives 3. The floor is 3 or 2 columns, and fixedColumns overrides all of
                // this.
                val columns=fixedColumns ?: maxOf(if(fitRowsToViewport) 3 else 2, (((maxWidth - sidePadding*2) + 10.dp) / (desiredCardHeight*0.48f + 10.dp)).toInt())
                // Only the selected entry gets the focus target and the controller highlight.
                // Clicks do nothing and scrolling stops when interactive is false.
                LazyVerticalGrid(state=effectiveGridState, columns=GridCells.Fixed(columns), horizontalArrangement=Arrangement.spacedBy(10.dp), verticalArrangement=Arrangement.spacedBy(verticalSpacing), userScrollEnabled=interactive && userScrollEnabled, modifier=Modifier.fillMaxSize().padding(sidePadding)) { itemsIndexed(entries,key={_,entry->entry.id}){_,entry->NationalDexTile(entry,entry.key==selectedVariantId,appearance,if(entry.key==selectedVariantId) controllerFocused else false,interactive) { if(interactive) onOpenDetails(entry) }; if(selectedVariantId == entry.key) Box(Modifier.focusRequester(initialFocus).focusable()) } }
            }
        }
    }
}
