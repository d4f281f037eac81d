/*
 * Builds a full-screen Compose overlay for one National Dex variant as a single lazy list under a
 * close bar. The hero item is always present. Loading and error items appear independently,
 * whenever `loading` is true or `error` is non-null. The detail sections appear once `details` is
 * non-null. One `LazyListState` is shared by the controller analog-scroll effect and a key handler
 * that scrolls further near the end. One `FocusRequester` gives the list initial focus, so those
 * key events reach it.
 */
package dev.renvaro.android.ui.dex

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PokemonDetail
import dev.renvaro.android.ui.ControllerAnalogScrollEffect
import dev.renvaro.android.ui.RequestInitialControllerFocus
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.ui.theme.renvaRoGradients
import kotlinx.coroutines.launch

/**
 * Full-screen species details: the hero shows from the list entry at once, and the sections follow
 * once the detail has loaded. Back and the bar's close button both close it.
 */
@Composable
internal fun RichNationalDexDetailsOverlay(
    variant: NationalDexVariant,
    shinyActive: Boolean,
    details: PokemonDetail?,
    loading: Boolean,
    error: String?,
    scroll: ControllerAnalogScroll,
    onRetry: () -> Unit,
    onRelatedPokemon: (String) -> Unit,
    onClose: () -> Unit,
) {
            // Attached to the LazyColumn below and passed to `RequestInitialControllerFocus`, so
            // the focusable list receives D-pad events when the overlay opens.
            val listFocus = remember { FocusRequester() }
            // Needed because `animateScrollBy` suspends and cannot be called directly from the
            // non-suspending key callback.
            val scope = rememberCoroutineScope()
            // Keyed on the variant, so a related Pokémon opens at the top of its own details.
            val listState = remember(variant.id) { LazyListState() }
            // Back only routes to `onClose` while this overlay is in composition.
            BackHandler(onBack = onClose)
            RequestInitialControllerFocus(listFocus)
            // This is the same `listState` the key handler scrolls, so stick scrolling and the
            // end-of-list nudge move one list position.
            ControllerAnalogScrollEffect(controller = scroll, scrollableState = listState)
            Column(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.renvaRoGradients.background),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                DetailTopBar(variant.displayName, onClose)
                LazyColumn(
                    Modifier.fillMaxSize().focusRequester(listFocus)
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Near the end of the list, nudge it further so the last items come into view.
                            if (ev.key == Key.DirectionDown) scope.launch {
                                val info = listState.layoutInfo
                                val last = info.visibleItemsInfo.lastOrNull()
                                // An example with details loaded, no loading or error item and no
                                // references gives six items (hero plus five sections), indexed 0
                                // to 5. The nudge fires when the last visible index is 4 or 5, and
                                // scrolls 280 pixels.
                                if (last != null && last.index >= info.totalItemsCount - 2) listState.animateScrollBy(280f)
                            }
                            // Returning false leaves the event unconsumed, so normal focus and
                            // scroll handling still runs after the nudge is launched.
                            false
                        }
                        .focusable()
                        .semantics { contentDescription = "${variant.displayName} Pokédex details" },
                    state = listState,
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The variant id in the key gives each variant's hero its own item identity.
                    item(key = "hero-${variant.id}") { HeroContent(variant, details, shinyActive) }
                    // Loading and error are checked separately, so both items, and the detail
                    // sections too, can show at once.
                    if (loading) {
                        item(key = "loading") { LoadingContent() }
                    }
                    if (error != null) {
                        item(key = "error") { ErrorContent(error, onRetry) }
                    }
                    if (details != null) {
                        // The non-null local is what every section lambda below captures.
                        val detail: PokemonDetail = details
                        item(key = "general") { GeneralContent(detail) }
                        item(key = "stats") { StatsContent(detail) }
                        item(key = "related") { RelatedContent(detail, onRelatedPokemon) }
                        item(key = "availability") { AvailabilityContent(detail) }
                        item(key = "collection") { CollectionContent(detail) }
                        // When no link passes `isSafePokemonReferenceUrl`, including when
                        // `referenceLinks` is empty, the references item is left out entirely.
                        if (detail.referenceLinks.any { isSafePokemonReferenceUrl(it.href) }) {
                            item(key = "references") { ReferencesContent(detail) }
                        }
                    }
                }
            }
}

/**
 * The overlay's bar: the Pokémon's name and a close button.
 */
@Composable
private fun DetailTopBar(title: String, onClose: () -> Unit) {
    // `AppBarNavigation.CLOSE` wires the bar's button to `onClose`, the same callback the back
    // handler uses.
    RenvaRoDestinationBar(title = title, navigation = AppBarNavigation.CLOSE, onBackClick = onClose)
}

/**
 * A centred progress spinner, padded 24dp and stretched to full width, so it sits in the middle of
 * the list row while details load.
 */
@Composable
private fun LoadingContent() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = RenvaRoPalette.canvasAccent)
    }
}
