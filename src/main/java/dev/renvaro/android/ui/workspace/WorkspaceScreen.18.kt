package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.BulkActionOption

/**
 * Menu of bulk actions for the current selection, headed by the selection count. Only the caller
 * decides whether it shows, since the menu is always expanded while composed.
 */
@Composable
private fun BulkActionPopover(
    selectionCount: Int,
    options: List<BulkActionOption>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    onActivated: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // A non-focusable popup leaves focus and key input with the screen behind it. Dismissal still
    // goes through onDismiss.
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 230.dp, max = 320.dp),
        properties = PopupProperties(focusable = false),
    ) {
        val selectedText =
            if (selectionCount == 1) {
                "1 Pokémon selected"
            } else {
                "$selectionCount Pokémon selected"
            }
        Text(
            text = selectedText,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            val contentColor =
                if (selected) {
                    MaterialTheme.renvaRoColors.onSelectedContainer
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            val containerColor = if (selected) MaterialTheme.renvaRoColors.selectedContainer else Color.Transparent
            // Hovering an option moves the selection; clicking it activates the option.
            val optionModifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .focusOnHover { onSelected(index) }
            // Keyed on onActivated and index so each row keeps the same click lambda when only the
            // highlight changes.
            val activateOption = remember(onActivated, index) { { onActivated(index) } }
            // Reports the highlighted row as selected to accessibility services. It is rebuilt
            // only when that flag flips.
            val selectionSemantics: SemanticsPropertyReceiver.() -> Unit =
                remember(selected) { { this.selected = selected } }

            Surface(
                modifier =
                    optionModifier
                        .clickable(role = Role.Button, onClick = activateOption)
                        .semantics(properties = selectionSemantics),
                color = containerColor,
                contentColor = contentColor,
            ) {
                BulkActionOptionContent(option = option, selected = selected, color = contentColor)
            }
        }
        HorizontalDivider()
    }
}

@Composable
private fun PokemonSprite(pokemon: PcPokemon, modifier: Modifier = Modifier, dimmed: Boolean = false, tint: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    PokemonSpriteImage(pokemon, modifier, dimmed, tint)
}
