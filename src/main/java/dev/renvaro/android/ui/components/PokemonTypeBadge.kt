/*
 * Renders a Pokémon type as a small pill badge with an icon and a title-cased label, plus the
 * helpers that turn a raw type string into a slug, label, asset path and accent color. Every
 * helper trims and lowercases its input the same way, so spacing and casing do not change the
 * result. An unrecognized type gets no slug, which gives a neutral accent color and a plain
 * colored dot in place of the icon. PokemonTypeBadge tints its surface and border from the accent
 * and places PokemonTypeIcon beside the label.
 */
package dev.renvaro.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.util.Locale

/**
 * Lowercase canonical names: they double as the asset file names, and anything outside this set
 * has no icon.
 */
private val supportedPokemonTypes = setOf(
    "bug", "dark", "dragon", "electric", "fairy", "fighting", "fire", "flying", "ghost",
    "grass", "ground", "ice", "normal", "poison", "psychic", "rock", "steel", "water",
)

/**
 * Normalizes before the lookup, so " Fire " gives "fire", while "Fire Type" or "" gives null.
 */
fun pokemonTypeSlug(type: String): String? {
    val key = type.trim().lowercase()
    return key.takeIf { it in supportedPokemonTypes }
}

/**
 * Splits on runs of whitespace, underscores or hyphens and title-cases each word, so "FIRE_type"
 * becomes "Fire Type". Blank input gives "Unknown".
 */
fun pokemonTypeLabel(type: String): String =
    type.trim().split(Regex("[\\s_-]+")).filter { it.isNotBlank() }.joinToString(" ") { word ->
        word.lowercase().replaceFirstChar { it.titlecase(Locale.ROOT) }
    }.ifBlank { "Unknown" }

/**
 * Builds a URI into the app's bundled assets, named after the slug, and only for supported types.
 */
fun pokemonTypeIconAsset(type: String): String? =
    pokemonTypeSlug(type)?.let { "file:///android_asset/$it.svg" }

/**
 * Matching on the slug makes case and padding irrelevant. A null slug falls through to the else
 * fallback color.
 */
fun pokemonTypeAccent(type: String): Color =
    when (pokemonTypeSlug(type)) {
        "grass" -> Color(0xFF58A957)
        "fire" -> Color(0xFFE26D3D)
        "water" -> Color(0xFF4B87CF)
        "bug" -> Color(0xFF8EAA35)
        "flying" -> Color(0xFF8589CF)
        "poison" -> Color(0xFF9652A0)
        "electric" -> Color(0xFFD6B632)
        "ground" -> Color(0xFFC5934D)
        "fairy" -> Color(0xFFCF77AC)
        "fighting" -> Color(0xFFBE4A3F)
        "psychic" -> Color(0xFFD85A7F)
        "rock" -> Color(0xFFAA914E)
        "ghost" -> Color(0xFF6D619A)
        "dragon" -> Color(0xFF6658BD)
        "dark" -> Color(0xFF65524B)
        "steel" -> Color(0xFF7F9BA4)
        "ice" -> Color(0xFF69B9BD)
        "normal" -> Color(0xFF9A9A89)
        else -> Color(0xFF667784)
    }

@Composable
fun PokemonTypeIcon(
    type: String,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
) {
    val asset = pokemonTypeIconAsset(type)
    // With no asset, a plain circle in the accent color keeps the badge layout the same size.
    if (asset == null) {
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(pokemonTypeAccent(type))
                .clearAndSetSemantics {},
        )
    } else {
        AsyncImage(
            model = asset,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = modifier
                .size(size)
                .clip(CircleShape),
        )
    }
}

@Composable
fun PokemonTypeBadge(
    type: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val accent = pokemonTypeAccent(type)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = accent.copy(alpha = 0.17f),
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.55f)),
    ) {
        Row(
            modifier = Modifier.padding(
                start = if (compact) 3.dp else 4.dp,
                top = if (compact) 2.dp else 3.dp,
                end = if (compact) 6.dp else 8.dp,
                bottom = if (compact) 2.dp else 3.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PokemonTypeIcon(type = type, size = if (compact) 15.dp else 18.dp)
            Text(
                text = pokemonTypeLabel(type),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}
