package dev.renvaro.android.ui.workspace

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.BulkActionOption
import dev.renvaro.android.workspace.DropTarget
import dev.renvaro.android.workspace.PokemonActionMenu
import dev.renvaro.android.workspace.PokemonActionOption
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.displayName

// Draws one PC box slot: its border, background, hover and drop handling, sprite, level, badges
// and the action and bulk popovers.
@Composable
private fun PokemonSlot(
    pokemon: PcPokemon,
    carried: Boolean,
    bulkSelected: Boolean = false,
    bulkExtend: Boolean = false,
    focused: Boolean,
    transferring: Boolean = false,
    dimmed: Boolean = false,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    dropTarget: DropTarget? = null,
    store: WorkspaceStore? = null,
    actionMenu: PokemonActionMenu? = null,
    actionOptions: List<PokemonActionOption> = emptyList(),
    onActionSelected: (Int) -> Unit = {},
    onActionHover: (Int) -> Unit = {},
    onActionDismiss: () -> Unit = {},
    bulkOptions: List<BulkActionOption> = emptyList(),
    bulkIndex: Int? = null,
    bulkCount: Int = 0,
    onBulkSelected: (Int) -> Unit = {},
    onBulkHover: (Int) -> Unit = {},
    onBulkDismiss: () -> Unit = {},
) {
    val renvaRoColors = MaterialTheme.renvaRoColors
    val display = pokemon.displayName
    // Only the first matching case applies, so the label follows the same priority as the click:
    // carrying, then extending a bulk selection, then dropping, then details.
    val actionLabel = when {
        carried -> "Stop carrying $display"
        bulkExtend -> "Extend bulk selection to $display"
        dropTarget != null -> "Place carried Pokémon here and swap with $display"
        else -> "Open details for $display"
    }
    // Border priority is carried, bulk-selected, focused, then transferring, so a focused
    // transferring slot shows the focus ring. Bulk selection and transfer share one colour.
    val targetColor = when {
        carried -> RenvaRoPalette.canvasAccent
        bulkSelected -> renvaRoColors.transfer
        focused -> renvaRoColors.focusRing
        transferring -> renvaRoColors.transfer
        else -> MaterialTheme.colorScheme.outlineVariant
    }
    val shape = RoundedCornerShape(14.dp)
    // Border colour changes are animated rather than snapped.
    val borderColor by animateColorAsState(targetColor, label = "Box slot focus")
    // The slot is square at full width. Clipping comes before border and background so both keep
    // the rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(shape)
            .border(
                width = if (carried || bulkSelected || focused) 3.dp else 1.dp,
                color = borderColor,
                shape = shape,
            )
            .background(
                when {
                    // Same priority as the border, but transferring has no background of its own.
                    carried -> renvaRoColors.selectedContainer
                    bulkSelected -> renvaRoColors.transfer.copy(alpha = 0.28f)
                    focused -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.surfaceVariant
                },
            )
            .focusOnHover(onFocused)
            .semantics {
                contentDescription = pokemon.displayName
                selected = carried || bulkSelected
                // At most one state is announced, with dimmed winning over transferring and bulk
                // selection. When none applies, no state description is set.
                when {
                    dimmed -> stateDescription = "Excluded from selection"
                    transferring -> stateDescription = "Transferring"
                    bulkSelected -> stateDescription = "Selected for bulk action"
                }
                // Returning true reports the accessibility action as handled.
                this.onClick(label = actionLabel) {
                    onClick()
                    true
                }
                // The long-press action is exposed to accessibility services only when a handler
                // exists.
                if (onLongClick != null) {
                    this.onLongClick(label = "Open actions for ${pokemon.displayName}") {
                        onLongClick()
                        true
                    }
                }
            }
            .then(
                if (onLongClick == null) {
                    // With no long-press handler, a plain button click is enough. Otherwise
                    // pcPokemonTouch receives both callbacks.
                    Modifier.clickable(
                        onClickLabel = actionLabel,
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    Modifier.pcPokemonTouch(onClick = onClick, onLongClick = onLongClick)
                },
            )
            .let { slotModifier ->
                if (dropTarget != null && store != null) {
                    pcDropTarget(modifier = slotModifier, target = dropTarget, store = store, enabled = true)
                } else {
                    slotModifier
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Badge and sprite colours switch to the selected-container text colour while carried or
        // bulk-selected, matching the changed background.
        if (pokemon.shiny) {
            Text(
                "✦",
                modifier = Modifier.align(Alignment.TopStart).padding(5.dp),
                color = if (carried || bulkSelected) renvaRoColors.onSelectedContainer else renvaRoColors.warningText,
                fontSize = 13.sp,
            )
        }
        PokemonSprite(
            pokemon = pokemon,
            modifier = Modifier.fillMaxSize().padding(5.dp),
            selected = focused,
            color = if (carried || bulkSelected) {
                renvaRoColors.onSelectedContainer
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        Surface(
            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
        ) {
            Text(
                pokemon.level.toString(),
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The Box draws children in order, so this scrim covers the sprite, shiny mark and level.
        // The transfer and bulk badges come later and stay visible above it.
        if (dimmed) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f),
            ) {}
        }
        if (transferring) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(12.dp),
                shape = CircleShape,
                color = renvaRoColors.transfer,
            ) {}
        }
        // Shares the top-end corner with the transfer dot. Being larger and drawn later, it covers
        // that dot when both apply.
        if (bulkSelected) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(3.dp).size(22.dp),
                shape = CircleShape,
                color = renvaRoColors.transfer,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                Text(
                    "✓",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The action popover exists only while a menu is open, and its highlighted option comes
        // from the menu.
        actionMenu?.let { menu ->
            val currentIndex = menu.selectedIndex
            PokemonActionPopover(
                title = pokemon.displayName,
                options = actionOptions,
                selectedIndex = currentIndex,
                onSelected = onActionSelected,
                onHover = onActionHover,
                onDismiss = onActionDismiss,
            )
        }
        // A non-null bulkIndex alone decides whether the bulk popover is shown.
        if (bulkIndex != null) {
            BulkActionPopover(
                count = bulkCount,
                options = bulkOptions,
                selectedIndex = bulkIndex,
                onSelected = onBulkSelected,
                onHover = onBulkHover,
                onDismiss = onBulkDismiss,
            )
        }
    }
}
