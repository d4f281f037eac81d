/*
 * Draws the event search panel: a title row with a back button, a single-line query field and a
 * right-aligned action row. The field shows state.query and sends each edit to store.updateQuery,
 * so its text is whatever the store writes back into state. The back button and the Close button
 * both end search through store.closeSearch. fieldFocus is attached to the field, so the caller
 * can move focus into it.
 */
package dev.renvaro.android.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun EventSearchOverlayContent(
    state: EventUiState,
    store: EventStore,
    fieldFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Search events", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            IconButton(onClick = store::closeSearch) { EventSearchBackIcon() }
        }
        OutlinedTextField(
            value = state.query,
            onValueChange = store::updateQuery,
            modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus),
            singleLine = true,
            label = { EventSearchFieldLabel() },
            leadingIcon = { EventSearchLeadingIcon() }
        )
        // spacedBy with Alignment.End packs the buttons to the right, so Close keeps its place
        // whether or not Clear is shown.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
            // Shown only when the query has a non-whitespace character; clearing goes through
            // updateQuery just as typing does.
            if (state.query.isNotBlank()) OutlinedButton(onClick = { store.updateQuery("") }) { EventSearchClearLabel() }
            // Hides the keyboard before closing, and skips that step when keyboard is null; the
            // back icon does not hide it.
            Button(onClick = {
                keyboard?.hide()
                store.closeSearch()
            }) { EventSearchCloseLabel() }
        }
    }
}
