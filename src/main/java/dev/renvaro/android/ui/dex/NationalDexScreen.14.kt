package dev.renvaro.android.ui.dex

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.ui.RequestInitialControllerFocus
import dev.renvaro.android.ui.controllerFocusRing
import dev.renvaro.android.ui.workspace.PokemonArtworkImage

// Details overlay for one national dex entry: its artwork, names, type badges,
// ownership line and a close button.
@Composable
private fun NationalDexDetailsOverlay(
    variant: NationalDexVariant,
    onDismiss: () -> Unit,
) {
    // The overlay is never a focusable grid card, so it always uses the unfocused look for this
    // ownership state.
    val visualPolicy = nationalDexCardVisualPolicy(owned = variant.owned, focused = false)
    val spriteSaturation = visualPolicy.spriteSaturation
    // Keyed on the saturation so the colour matrix is rebuilt only when that value changes.
    val spriteColorFilter = remember(spriteSaturation) {
        // The negated check sends NaN to the filter branch; only values of 1 or more draw the
        // sprite unfiltered. For example, 0 draws it in greyscale.
        if (!(spriteSaturation >= 1f)) {
            ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(spriteSaturation) })
        } else {
            null
        }
    }
    // The close button takes controller focus when the overlay opens.
    val closeFocus = remember(variant.id) { FocusRequester() }
    RequestInitialControllerFocus(closeFocus)
    // The system back action and the backdrop both close through the same onDismiss.
    BackHandler(onBack = onDismiss)
    ControllerModalBackdrop(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(variant.displayName)
                Text(
                    text = "National Dex #${variant.species.nationalDexNumber.toString().padStart(4, '0')}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PokemonArtworkImage(
                    spritePath = variant.spritePath,
                    slug = variant.slug,
                    modifier = Modifier.size(128.dp),
                    fillPlaceholder = true,
                    colorFilter = spriteColorFilter,
                    alpha = visualPolicy.spriteAlpha,
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("Generation ${variant.species.generation}")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // With an empty type list the row stays empty.
                        variant.types.forEach { NationalDexTypeBadge(it) }
                    }
                    // The count appears only for owned entries; otherwise the text names the entry
                    // as missing.
                    Text(
                        text = if (variant.owned) "${variant.ownedCount} in your collection" else "Missing from your collection",
                        color = if (variant.owned) {
                            MaterialTheme.colorScheme.secondary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        fontWeight = FontWeight.SemiBold,
                    )
                    // When there is no confirmation time, no line is shown.
                    variant.lastConfirmedAt?.let {
                        Text(
                            text = "Last confirmed ${it.take(10)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Focus cannot move away from the close button in any direction.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .focusRequester(closeFocus)
                        .focusProperties {
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        }
                        .controllerFocusRing(
                            shape = MaterialTheme.shapes.small,
                        ),
                ) { Text("Close") }
            }
        }
    }
}
