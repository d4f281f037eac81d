package dev.renvaro.android.ui.dex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.ui.workspace.PokemonArtworkImage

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
    // Box draws its children in order, so the badges and name strip sit on top of the artwork.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(if (compact) 4.dp else 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The larger bottom padding (18 or 23 dp against 4 or 7 at the top) leaves room for the
        // name strip drawn at BottomCenter.
        PokemonArtworkImage(
            path = entry.spritePath,
            displayName = entry.slug,
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = if (compact) 5.dp else 8.dp,
                    top = if (compact) 4.dp else 7.dp,
                    end = if (compact) 5.dp else 8.dp,
                    bottom = if (compact) 18.dp else 23.dp
                ),
            shiny = displayShiny,
            visibleHighlight = visiblyFocused,
            colorFilter = spriteColorFilter,
            missingOverlayAlpha = visualPolicy.spriteAlpha,
            placeholderColor = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Surface(
            modifier = Modifier.align(Alignment.TopStart),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
        ) {
            NationalDexCardNumberBadge(entry)
        }

        val hasShiny = entry.shinyCount > 0
        // Shiny takes priority over the owned badge. This when, badgeContent and the badge text
        // must keep the same branch order, or a label gets paired with the wrong container and
        // content colours.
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
                    hasShiny -> "✦ ${entry.shinyCount}"
                    // The owned count comes from displayedOwnedCount, not from entry, while the
                    // shiny count above is read from entry directly.
                    visualPolicy.showOwnedBadge -> "✓ $displayedOwnedCount"
                    // Reached only when there are no shinies and the owned badge is hidden. The
                    // wording follows the appearance mode, and any other mode reads "Missing".
                    appearance == DexAppearanceMode.NORMAL -> "No normal"
                    appearance == DexAppearanceMode.SHINY -> "No shiny"
                    else -> "Missing"
                },
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }

        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            shape = RoundedCornerShape(7.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.90f),
            contentColor = contentColor
        ) {
            // One line with an ellipsis keeps the strip a fixed height, so a long name cannot grow
            // into the sprite.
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
