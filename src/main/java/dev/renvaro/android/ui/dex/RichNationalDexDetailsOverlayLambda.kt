package dev.renvaro.android.ui.dex

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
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
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PokemonDetail
import dev.renvaro.android.ui.theme.renvaRoGradients
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RichNationalDexDetailsOverlayLambda(
    private val entry: NationalDexVariant,
    private val onDismiss: () -> Unit,
    private val listFocus: FocusRequester,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val listState: LazyListState,
    private val detail: PokemonDetail?,
    private val shiny: Boolean,
    private val loading: Boolean,
    private val error: String?,
    private val onRetry: () -> Unit,
    private val onOpenRelated: (String) -> Unit
) : @Composable () -> Unit {
    @Suppress("FunctionName", "UNUSED_ANONYMOUS_PARAMETER")
    @Composable override operator fun invoke() {
            val variant = entry
            Column(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.renvaRoGradients.background),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                DetailTopBar(variant.displayName, onDismiss)
                // The requester lets callers move focus onto the list, and focusable lets it
                // receive the key events handled here.
                LazyColumn(
                    Modifier.fillMaxSize().focusRequester(listFocus)
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Near the end of the list, nudge it further so the last items come into view.
                            if (ev.key == Key.DirectionDown) scope.launch {
                                val info = listState.layoutInfo
                                val last = info.visibleItemsInfo.lastOrNull()
                                // Fires only when the last visible item is one of the final two.
                                // With 8 items that means index 6 or 7, which adds a 280 px
                                // animated scroll. An empty list has no visible item and skips it.
                                if (last != null && last.index >= info.totalItemsCount - 2) listState.animateScrollBy(280f)
                            }
                            // Returning false leaves the key event unconsumed, so default focus
                            // and scroll handling still runs alongside the nudge.
                            false
                        }
                        .focusable()
                        .semantics { contentDescription = "${variant.displayName} Pokédex details" },
                    state = listState,
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The variant id in the key makes a different entry produce a new hero item
                    // rather than reuse the previous one's state.
                    item(key = "hero-${variant.id}") { HeroContent(variant, detail, shiny) }
                    // Loading and error are checked independently, so both rows can show at once,
                    // above any detail sections.
                    if (loading) {
                        item(key = "loading") { LoadingContent() }
                    }
                    if (error != null) {
                        item(key = "error") { ErrorContent(error, onRetry) }
                    }
                    if (detail != null) {
                        item(key = "general") { GeneralContent(detail) }
                        item(key = "stats") { StatsContent(detail) }
                        item(key = "related") { RelatedContent(detail, onOpenRelated) }
                        item(key = "availability") { AvailabilityContent(detail) }
                        item(key = "collection") { CollectionContent(detail) }
                        // The references section is added only if at least one link passes
                        // isSafePokemonReferenceUrl. An empty link list means no section.
                        if (detail.referenceLinks.any { isSafePokemonReferenceUrl(it.href) }) {
                            item(key = "references") { ReferencesContent(detail) }
                        }
                    }
                }
            }
    }
}
