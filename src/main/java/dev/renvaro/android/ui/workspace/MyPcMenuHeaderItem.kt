/*
 * Draws the header of the workspace menu as a lazy-list item: a bold title, a close button, and a
 * divider beneath them. The close button shuts the chrome menu through the store. Its circular
 * background tint follows the shared menu target, so the button lights up while CLOSE is selected.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.workspace.WorkspaceStore

internal class MyPcMenuHeaderItem(
    private val store: WorkspaceStore,
    private val selectedTarget: MutableState<WorkspaceMenuTarget>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all the width the close button leaves free, which pushes
            // the button to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "My PC menu",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The click lambda is remembered against store, so it is rebuilt only when the store
            // changes.
            IconButton(
                onClick = remember(store) { { store.setChromeMenuOpen(false) } },
                // Highlight the close button while it is the selected menu target
                modifier = Modifier.background(
                    if (selectedTarget.value == WorkspaceMenuTarget.CLOSE) {
                        // The accent at 20% opacity is painted as a circle behind the icon;
                        // reading selectedTarget here recomposes the button whenever the target
                        // changes.
                        RenvaRoPalette.canvasAccent.copy(alpha = 0.2f)
                    } else {
                        // With any other target the background is transparent, so the button shows
                        // no fill.
                        Color.Transparent
                    },
                    CircleShape,
                ),
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Close menu")
            }
        }
        HorizontalDivider()
    }
}
