/*
 * Draws one cell of the National Dex grid. NationalDexCard works out the owned count for the
 * chosen appearance, asks nationalDexCardVisualPolicy for the look that goes with ownership and
 * focus, and turns it into a colour filter, a border and colours. It then hands these values to
 * NationalDexCardContent, which stacks the sprite, the number badge, the count badge and the name
 * strip. NationalDexCardNumberBadge formats the dex number for the top-left badge. Focus state
 * lives in NationalDexCard and reaches the sprite as the animated flag.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.dex.ownedCountForAppearance
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.ui.workspace.PokemonArtworkImage

/**
 * Draws the card's layers from values the caller has already worked out, and holds no state of its
 * own. Box children are drawn in order, so the badges and name strip listed after the sprite are
 * painted on top of it.
 */
@Composable
internal fun NationalDexCardContent(
    compact: Boolean,
    entry: NationalDexVariant,
    visualPolicy: NationalDexCardVisualPolicy,
    displayShiny: Boolean,
    visiblyFocused: Boolean,
    spriteColorFilter: ColorFilter?,
    contentColor: Color,
    displayedOwnedCount: Int,
    appearance: DexAppearanceMode
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(if (compact) 4.dp else 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The larger bottom padding (18dp compact, 23dp otherwise) keeps the sprite above the name
        // strip at the bottom. The sprite animates only while the card is visibly focused, and its
        // alpha comes from the visual policy.
        PokemonArtworkImage(
            spritePath = entry.spritePath,
            variantSlug = entry.slug,
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = if (compact) 5.dp else 8.dp,
                    top = if (compact) 4.dp else 7.dp,
                    end = if (compact) 5.dp else 8.dp,
                    bottom = if (compact) 18.dp else 23.dp
                ),
            shiny = displayShiny,
            animated = visiblyFocused,
            filter = spriteColorFilter,
            alpha = visualPolicy.spriteAlpha,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The number badge sits at the top left on a surface with 0.88 alpha, so the sprite can
        // show through where they overlap.
        Surface(
            modifier = Modifier.align(Alignment.TopStart),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
        ) {
            NationalDexCardNumberBadge(entry)
        }

        // A shiny count above zero takes priority over the owned badge in every appearance mode,
        // because it reads entry.shinyCount directly rather than the count for the chosen
        // appearance.
        val hasShiny = entry.shinyCount > 0
        // The container colour and the content colour below use the same precedence (shiny, then
        // owned, then neither), so the two stay a matching pair. Change both together.
        val badgeContainer = when {
            hasShiny -> MaterialTheme.colorScheme.tertiary
            visualPolicy.showOwnedBadge -> MaterialTheme.colorScheme.secondary
            else -> MaterialTheme.colorScheme.outlineVariant
        }
        val badgeContent = when {
            hasShiny -> MaterialTheme.colorScheme.onTertiary
            visualPolicy.showOwnedBadge -> MaterialTheme.colorScheme.onSecondary
            else -> MaterialTheme.colorScheme.onSurface
        }
        Surface(
            modifier = Modifier.align(Alignment.TopEnd),
            shape = CircleShape,
            color = badgeContainer,
            contentColor = badgeContent
        ) {
            Text(
                text = when {
                    // For example, a shinyCount of 2 gives "✦ 2" on the tertiary colours.
                    hasShiny -> "✦ ${entry.shinyCount}"
                    // displayedOwnedCount is the count for the chosen appearance, so this badge
                    // can differ between modes for the same entry.
                    visualPolicy.showOwnedBadge -> "✓ $displayedOwnedCount"
                    // When no count badge applies, the label names the mode that has nothing
                    // owned, and any other mode falls through to "Missing".
                    appearance == DexAppearanceMode.NORMAL -> "No normal"
                    appearance == DexAppearanceMode.SHINY -> "No shiny"
                    else -> "Missing"
                },
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // The name strip spans the full width at the bottom. It keeps to one line and ends long
        // names with an ellipsis, so the card height stays fixed.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            shape = RoundedCornerShape(7.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.90f),
            contentColor = contentColor
        ) {
            Text(
                text = entry.displayName,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * A grid card: ownership follows the chosen appearance, a missing entry is drawn in greyscale, and
 * the badge shows the owned count for that appearance.
 */
@Composable
internal fun NationalDexCard(
    variant: NationalDexVariant,
    selected: Boolean,
    hasSelection: Boolean,
    dexAppearanceMode: DexAppearanceMode,
    controllerFocused: Boolean,
    inputEnabled: Boolean,
    compact: Boolean,
    cardHeight: Dp,
    onOpenDetails: (NationalDexVariant) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set only from onFocusChanged on the card's surface. It holds keyboard focus, apart from the
    // controllerFocused input.
    var cardFocused by remember { mutableStateOf(false) }
    // Keyboard focus and controller focus both count as focus for the outline and the sprite.
    val visiblyFocused = cardFocused || controllerFocused
    // A count of 0 makes the card unowned for this appearance, and that flag drives the policy,
    // the colours and the container below.
    val displayedOwnedCount = variant.ownedCountForAppearance(dexAppearanceMode)
    val owned = displayedOwnedCount > 0
    // The policy's fields decide the sprite alpha and saturation, the outline kind, whether the
    // owned badge shows and whether the card is clickable.
    val visualPolicy = nationalDexCardVisualPolicy(owned, visiblyFocused)
    // The shiny sprite is shown only in SHINY mode, and only when at least one shiny is owned.
    // Otherwise the normal sprite is drawn, even in SHINY mode.
    val displayShiny = dexAppearanceMode == DexAppearanceMode.SHINY && variant.shinyCount > 0
    // Keyed on the saturation, so the matrix is rebuilt only when that value changes. A saturation
    // of 1 or more uses no filter and draws full colour. Lower values desaturate the sprite, and 0
    // gives greyscale.
    val spriteColorFilter = remember(visualPolicy.spriteSaturation) {
        if (visualPolicy.spriteSaturation >= 1f) null
        else ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(visualPolicy.spriteSaturation) })
    }
    val contentColor = if (owned) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
    // A focus outline is always 3dp in the focus-ring colour, whatever the selection. For owned
    // and missing outlines, selection raises the width from 1dp to 2dp.
    val border = when (visualPolicy.outline) {
        NationalDexCardOutline.FOCUS -> BorderStroke(3.dp, MaterialTheme.renvaRoColors.focusRing)
        NationalDexCardOutline.OWNED -> BorderStroke(if (selected) 2.dp else 1.dp, MaterialTheme.colorScheme.secondary)
        NationalDexCardOutline.MISSING -> BorderStroke(if (selected) 2.dp else 1.dp, MaterialTheme.colorScheme.outline)
    }
    // The card can be clicked only when the caller allows input and the policy allows interaction.
    // Otherwise it still reports its role and name to accessibility services.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(cardHeight)
            .onFocusChanged { cardFocused = it.isFocused }
            .semantics {
                role = Role.Button
                contentDescription = variant.displayName
                // The selected state is reported only while the grid has a selection.
                if (hasSelection) this.selected = selected
            }
            .clickable(enabled = inputEnabled && visualPolicy.interactionEnabled) { onOpenDetails(variant) },
        shape = RoundedCornerShape(if (compact) 11.dp else 14.dp),
        color = if (owned) MaterialTheme.renvaRoColors.cloudContainer else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = contentColor,
        border = border,
    ) {
        NationalDexCardContent(
            compact = compact,
            entry = variant,
            visualPolicy = visualPolicy,
            displayShiny = displayShiny,
            visiblyFocused = visiblyFocused,
            spriteColorFilter = spriteColorFilter,
            contentColor = contentColor,
            displayedOwnedCount = displayedOwnedCount,
            appearance = dexAppearanceMode,
        )
    }
}

/**
 * The zero-padded National Dex number, e.g. "#0025".
 */
@Composable
internal fun NationalDexCardNumberBadge(entry: NationalDexVariant) {
    // padStart only adds zeros and never cuts digits, so 7 becomes "#0007" while a five-digit
    // number is shown in full.
    Text(
        text = "#${entry.species.nationalDexNumber.toString().padStart(4, '0')}",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}
