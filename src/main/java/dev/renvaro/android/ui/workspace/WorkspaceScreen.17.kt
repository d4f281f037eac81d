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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.PokemonActionOption
import dev.renvaro.android.workspace.getDisplayName

// Accessibility role, state, description and actions for a Pokémon slot.
private fun SemanticsPropertyReceiver.pokemonSlotSemantics(
    selected: Boolean,
    label: String?,
    onLongPress: (() -> Unit)?,
    pokemon: PcPokemon,
    focused: Boolean,
    selectedForTransfer: Boolean,
    pendingTransfer: Boolean,
    locked: Boolean,
    onActivate: () -> Unit
) {
    role = Role.Button
    // This flag marks bulk-operation selection, not selection for transfer.
    this.selected = selected
    // The focus state always comes first, so the text is never empty. For example: "Not focused,
    // pending transfer, locked".
    stateDescription = buildString {
        append(if (focused) "Focused" else "Not focused")
        if (selectedForTransfer) append(", selected for transfer")
        if (selected) append(", selected for bulk operations")
        if (pendingTransfer) append(", pending transfer")
        if (locked) append(", locked")
    }
    // Example: "Pikachu, level 25, shiny". Pending and locked are repeated from the state text.
    contentDescription = buildString {
        append(getDisplayName(pokemon))
        append(", level ${pokemon.level}")
        if (pokemon.shiny) append(", shiny")
        if (pendingTransfer) append(", pending transfer")
        if (locked) append(", locked")
    }
    onClick(label = label) {
        onActivate()
        // Returning true reports the action as handled.
        true
    }
    // The long-press action is exposed only when a handler is given.
    onLongPress?.let { longPress ->
        onLongClick(label = "Open actions for ${getDisplayName(pokemon)}") {
            longPress()
            true
        }
    }
}

@Composable
private fun PokemonActionPopover(
    pokemonName: String,
    options: List<PokemonActionOption>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    onActivated: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // The menu is always expanded, so the caller shows or hides it by composing it or not. With
    // focusable false, the popup does not take input focus from the window beneath.
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 220.dp, max = 300.dp),
        properties = PopupProperties(
            focusable = false
        )
    ) {
        Text(
            text = pokemonName,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            // The same colour goes to the Surface and to the option content, so they stay matched.
            val foreground = if (selected) MaterialTheme.renvaRoColors.onSelectedContainer else MaterialTheme.colorScheme.onSurface
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .focusOnHover {
                        onSelected(index)
                    }
                    .clickable(role = Role.Button) {
                        onActivated(index)
                    }
                    .semantics {
                        // Mirrors the highlight, so the current option is announced.
                        this.selected = selected
                    },
                color = if (selected) MaterialTheme.renvaRoColors.selectedContainer else Color.Transparent,
                contentColor = foreground
            ) {
                pokemonActionOptionContent(
                    option = option,
                    checked = selected,
                    foregroundColor = foreground
                )
            }
        }
        HorizontalDivider()
    }
}
