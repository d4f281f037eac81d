package dev.renvaro.android.ui.dex

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.dex.DexOwnershipFilter
import dev.renvaro.android.dex.NationalDexFilterPicker
import dev.renvaro.android.dex.NationalDexUiState
import dev.renvaro.android.ui.RequestInitialControllerFocus
import dev.renvaro.android.ui.components.pokemonTypeLabel
import dev.renvaro.android.ui.controllerFocusRing

// Filter overlay of the national dex screen: builds the choice list for the picker that is open
// (generation, type, collection status or appearance) and lays those choices out in a modal
// with a lazy list, starting on the currently selected choice.
@Composable
private fun NationalDexFilterOverlay(
    picker: NationalDexFilterPicker,
    state: NationalDexUiState,
    onGeneration: (Int?) -> Unit,
    onType: (String?) -> Unit,
    onOwnership: (DexOwnershipFilter) -> Unit,
    onAppearance: (DexAppearanceMode) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each branch of the exhaustive when assigns both values exactly once.
    val title: String
    val choices: List<DexFilterChoice>
    when (picker) {
        NationalDexFilterPicker.GENERATION -> {
            // A null generation means all, so this list has eight rows: the "all" row plus
            // generations 1 to 7.
            choices = listOf(
                DexFilterChoice("all", "All generations", state.generation == null, onClick = { onGeneration(null) }),
            ) + (1..7).map { generation ->
                DexFilterChoice(
                    generation.toString(),
                    "Generation $generation",
                    state.generation == generation,
                    onClick = { onGeneration(generation) },
                )
            }
            title = "Choose a generation"
        }
        NationalDexFilterPicker.TYPE -> {
            // Types come from every catalog variant, deduplicated and sorted; a null catalog
            // leaves only "All types".
            val types = state.catalog?.variants.orEmpty().flatMap { it.types }.distinct().sorted()
            choices = listOf(
                DexFilterChoice("all", "All types", state.type == null, onClick = { onType(null) }),
            ) + types.map { type ->
                DexFilterChoice(
                    type,
                    type.pokemonTypeLabel(),
                    state.type == type,
                    typeBadge = type,
                    onClick = { onType(type) },
                )
            }
            title = "Choose a type"
        }
        NationalDexFilterPicker.OWNERSHIP -> {
            choices = listOf(
                DexFilterChoice(
                    "all",
                    "Owned & missing",
                    state.ownership == DexOwnershipFilter.ALL,
                    onClick = { onOwnership(DexOwnershipFilter.ALL) },
                ),
                DexFilterChoice(
                    "owned",
                    "Owned",
                    state.ownership == DexOwnershipFilter.OWNED,
                    onClick = { onOwnership(DexOwnershipFilter.OWNED) },
                ),
                DexFilterChoice(
                    "missing",
                    "Missing",
                    state.ownership == DexOwnershipFilter.MISSING,
                    onClick = { onOwnership(DexOwnershipFilter.MISSING) },
                ),
            )
            title = "Choose collection status"
        }
        NationalDexFilterPicker.APPEARANCE -> {
            // Normal and shiny filters need ownership metadata from a completed sync.
            val metadataReady = state.catalog?.ownershipMetadataReady == true
            val unavailable = "Available after your next sync"
            choices = listOf(
                DexFilterChoice(
                    "all",
                    "All appearances",
                    state.appearance == DexAppearanceMode.ALL,
                    supportingText = "Count every owned copy",
                    onClick = { onAppearance(DexAppearanceMode.ALL) },
                ),
                DexFilterChoice(
                    "normal",
                    "Normal",
                    state.appearance == DexAppearanceMode.NORMAL,
                    enabled = metadataReady,
                    supportingText = if (metadataReady) "View non-shiny ownership" else unavailable,
                    onClick = { onAppearance(DexAppearanceMode.NORMAL) },
                ),
                DexFilterChoice(
                    "shiny",
                    "Shiny",
                    state.appearance == DexAppearanceMode.SHINY,
                    enabled = metadataReady,
                    supportingText = if (metadataReady) "View shiny ownership and sprites" else unavailable,
                    onClick = { onAppearance(DexAppearanceMode.SHINY) },
                ),
            )
            title = "Choose an appearance"
        }
    }

    // When no choice is selected (for example a type missing from the current catalog),
    // indexOfFirst gives -1, so this falls back to the first row.
    val selectedIndex = choices.indexOfFirst { it.selected }.coerceAtLeast(0)
    // Keyed on the picker so switching pickers gives a new requester, never one still bound to a
    // row of the previous list.
    val selectedFocus = remember(picker) { FocusRequester() }
    // The index only sets the starting scroll position; later selection changes do not scroll the
    // list.
    val listState = rememberLazyListState(selectedIndex)
    // Every picker includes an "all" row, so this request always has a target.
    RequestInitialControllerFocus(selectedFocus, choices.isNotEmpty())
    // While the overlay is shown, back closes it instead of leaving the screen.
    BackHandler(onBack = onDismiss)
    ControllerModalBackdrop(onDismiss, 480.dp) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            HorizontalDivider()
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().focusGroup(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Ids must be unique within one picker because they are the lazy list keys; they
                // keep focus and scroll tied to the same choice across recompositions.
                items(choices.size, key = { choices[it].id }) { index ->
                    val choice = choices[index]
                    // Only the row at selectedIndex gets the requester, so initial focus lands on
                    // the current selection.
                    DexFilterChoiceRow(
                        choice = choice,
                        focusRequester = if (index == selectedIndex) selectedFocus else null,
                        onSelect = {
                            choice.onClick()
                            onDismiss()
                        },
                    )
                }
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.End)
                    .focusProperties {
                        // Cancel stops controller focus from leaving the Close button sideways or
                        // downward, so only up moves back into the list.
                        left = FocusRequester.Cancel
                        right = FocusRequester.Cancel
                        down = FocusRequester.Cancel
                    }
                    .controllerFocusRing(MaterialTheme.shapes.small),
            ) { Text("Close") }
        }
    }
}
