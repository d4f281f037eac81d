package dev.renvaro.android.ui.dex

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.dex.NationalDexUiState

@Composable
private fun NationalDexSearchOverlay(
    state: NationalDexUiState,
    store: NationalDexStore,
) {
    // Remembered so the requester attached to the field stays the same across recompositions while
    // typing.
    val fieldFocus = remember { FocusRequester() }
    // Null when no keyboard controller is available, so every keyboard call below is null-safe.
    val keyboard = LocalSoftwareKeyboardController.current
    // While the overlay is composed, system back closes the search instead of leaving the screen.
    BackHandler(onBack = store::closeSearch)
    // Focus the field and raise the keyboard once the overlay opens.
    LaunchedEffect(Unit) {
        // The effect runs after the first composition, so the field already carries this requester
        // when focus is requested.
        fieldFocus.requestFocus()
        keyboard?.show()
    }
    ControllerModalBackdrop(onDismiss = store::closeSearch, maxHeight = 620.dp, null) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Search National Pokédex", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Search opens with X so browsing never summons the keyboard.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = store::closeSearch) { Icon(Icons.Default.Close, "Close search") }
            }
            OutlinedTextField(
                value = state.search,
                onValueChange = store::setSearch,
                modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus),
                label = { Text("Name, number, type, or biology") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                // Clear is hidden when the query is blank, including whitespace-only input.
                if (state.search.isNotBlank()) {
                    OutlinedButton(onClick = { store.setSearch("") }) { Text("Clear") }
                }
                // Only Done hides the keyboard explicitly; the back gesture, backdrop tap and
                // close icon call closeSearch without hiding it.
                Button(onClick = { keyboard?.hide(); store.closeSearch() }) { Text("Done") }
            }
        }
    }
}
