package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.DropTarget
import dev.renvaro.android.workspace.WorkspaceStore

// Draws one empty slot in the workspace grid: its border, fill, accessibility state, drop handling and icon.
@Composable
private fun EmptySlot(
    target: DropTarget?,
    store: WorkspaceStore,
    label: String,
    unavailableReason: String? = null,
    carrying: Boolean = false,
    focused: Boolean = false,
    onFocused: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val renvaRoColors = MaterialTheme.renvaRoColors
    // The slot can take a drop at all; it is highlighted only while something is carried.
    val available = target != null && unavailableReason == null
    val enabled = available && carrying
    val shape = RoundedCornerShape(14.dp)
    var slotModifier = modifier
        .fillMaxWidth()
        .aspectRatio(1f)
        .clip(shape)
        .border(
            width = when {
                // Focus takes precedence over the transfer highlight for both border width and
                // colour.
                focused -> 3.dp
                enabled -> 2.dp
                else -> 1.dp
            },
            color = when {
                focused -> renvaRoColors.focusRing
                enabled -> renvaRoColors.transfer.copy(alpha = 0.75f)
                else -> colors.outlineVariant.copy(alpha = 0.55f)
            },
            shape = shape,
        )
        .background(if (focused) colors.primaryContainer else colors.surface.copy(alpha = 0.28f))
        .focusOnHover(onFocused)
        .semantics(mergeDescendants = false) {
            // An unavailable reason replaces the label, so screen readers hear why the slot is
            // locked.
            contentDescription = unavailableReason ?: label
            stateDescription = when {
                unavailableReason != null -> "Unavailable"
                enabled -> if (focused) "Focused transfer destination" else "Available transfer destination"
                focused -> "Focused empty slot"
                else -> "Empty"
            }
        }
    // Unavailable slots get no drop target and no click action, so they cannot be focused or
    // filled; the semantics above still announce why.
    if (unavailableReason == null) {
        if (target != null) {
            // The drop target is attached whether or not something is carried, so it stays
            // registered between drags; only the highlight and click-to-place depend on carrying.
            slotModifier = slotModifier.pcDropTarget(target, store, available)
        }
        // Clicking focuses the slot even when nothing is carried, so keyboard and pointer users
        // can move focus onto empty slots.
        slotModifier = slotModifier.clickable(
            onClickLabel = if (enabled) "Place carried Pokémon in this slot" else "Focus empty slot",
            role = Role.Button,
        ) {
            onFocused()
            // enabled already implies target is non-null; the explicit check lets Kotlin
            // smart-cast target for the call.
            if (enabled && target != null) store.requestDrop(target)
        }
    }
    Box(
        slotModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Icons carry no description because the slot's own semantics already describe it.
        when {
            unavailableReason != null -> Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.onSurfaceVariant.copy(alpha = 0.5f),
            )

            enabled -> Icon(
                Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = renvaRoColors.transfer,
            )

            else -> Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(colors.outlineVariant.copy(alpha = 0.65f), CircleShape),
            )
        }
    }
}
