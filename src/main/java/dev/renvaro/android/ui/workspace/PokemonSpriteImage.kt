/*
 * Picks and draws the artwork for a Pokémon slot: eggs get an "EGG" label, blank paths get a
 * placeholder icon, and other sprites load through Coil. The two URL builders map a PNG URL from a
 * pinned PokeAPI sprite revision to a bundled WebP asset or to an animated GIF in the same
 * revision; each returns null when the input does not fit. PokemonArtworkImage loads the bundled
 * asset first and falls back to the remote PNG if that fails. After a short delay it stacks the
 * GIF on top and hides the static layer once the GIF succeeds.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CatchingPokemon
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest

import dev.renvaro.android.network.PcPokemon

import kotlinx.coroutines.delay

/**
 * Wait before the GIF request is allowed, so a quick change of animated or animatedUrl cancels the
 * effect before any fetch starts.
 */
private const val ANIMATION_FOCUS_SETTLE_MILLIS = 180L
/**
 * Group 1 is a 40-character lowercase hex revision and group 2 is the asset path under
 * sprites/pokemon without ".png"; the whole string must match.
 */
private val pinnedPokeApiPng =
    Regex("""^https://raw\.githubusercontent\.com/PokeAPI/sprites/([a-f0-9]{40})/sprites/pokemon/(.+)\.png$""")
/**
 * Accepts file names such as "25" or "6-mega-x": leading digits, then optional lowercase hyphen
 * segments.
 */
private val exactShowdownSpriteFile = Regex("""^[0-9]+(?:-[a-z0-9]+)*$""")
private val exactBundledVariantSlug = Regex("""^[a-z0-9]+(?:-[a-z0-9]+)*$""")
/**
 * No GIF URL is built for these variants, whatever the sprite path.
 */
private val staticOnlyVariants = setOf(
    "eevee-f",
    "burmy-sandy",
    "burmy-trash",
    "vivillon-high-plains",
    "vivillon-icy-snow",
    "vivillon-poke-ball",
    "furfrou-la-reine",
)

fun animatedPokemonSpriteUrl(
    spritePath: String,
    variantSlug: String,
    shiny: Boolean,
): String? {
    if (variantSlug in staticOnlyVariants) return null
    val match = pinnedPokeApiPng.matchEntire(spritePath) ?: return null
    val apiRef = match.groupValues[1]
    val assetPath = match.groupValues[2]
    // For the asset path "female/25", fileName is "25".
    val fileName = assetPath.substringAfterLast('/')
    if (!exactShowdownSpriteFile.matches(fileName)) return null
    // Wrapping the path in slashes lets a leading "female" segment match too. The shiny folder
    // comes from the flag, not the path, so "female/25" with shiny=true maps to
    // "shiny/female/25.gif".
    val isFemale = "/$assetPath/".contains("/female/")
    val folder = buildString {
        if (shiny) append("shiny/")
        if (isFemale) append("female/")
    }
    return "https://raw.githubusercontent.com/PokeAPI/sprites/$apiRef/sprites/pokemon/other/showdown/$folder$fileName.gif"
}

fun bundledPokemonSpriteUri(
    spritePath: String,
    variantSlug: String,
    shiny: Boolean,
): String? {
    // Only the revision is read from the path; the asset name comes from variantSlug, so shiny
    // "pikachu" gives pokemon-sprites/shiny/pikachu.webp.
    val match = pinnedPokeApiPng.matchEntire(spritePath) ?: return null
    // Bundled assets only mirror this pinned sprite revision.
    if (match.groupValues[1] != "bf4c47ac82c33b330e33d98b8882d1cedb2f53e7") return null
    if (!exactBundledVariantSlug.matches(variantSlug)) return null
    val folder = if (shiny) "shiny" else "normal"
    return "file:///android_asset/pokemon-sprites/$folder/$variantSlug.webp"
}

/**
 * Forwards a PcPokemon's fields and leaves filter and alpha at their defaults.
 */
@Composable
fun PokemonSpriteImage(
    pokemon: PcPokemon,
    modifier: Modifier = Modifier,
    animated: Boolean = false,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    PokemonArtworkImage(
        spritePath = pokemon.spritePath,
        variantSlug = pokemon.variantSlug,
        shiny = pokemon.shiny,
        egg = pokemon.isEgg,
        animated = animated,
        color = color,
        modifier = modifier,
    )
}

@Composable
fun PokemonArtworkImage(
    spritePath: String,
    variantSlug: String,
    modifier: Modifier = Modifier,
    shiny: Boolean = false,
    egg: Boolean = false,
    animated: Boolean = false,
    filter: ColorFilter? = null,
    alpha: Float = 1f,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    val animatedUrl = remember(spritePath, variantSlug, shiny) {
        animatedPokemonSpriteUrl(spritePath, variantSlug, shiny)
    }
    val bundledSpriteUri = remember(spritePath, variantSlug, shiny) {
        bundledPokemonSpriteUri(spritePath, variantSlug, shiny)
    }
    val context = LocalContext.current
    // Rebuilt only when the context or URL changes, so the GIF layer keeps a stable model across
    // recompositions.
    val animatedRequest = remember(context, animatedUrl) {
        animatedUrl?.let { url ->
            ImageRequest.Builder(context)
                .data(url)
                .build()
        }
    }
    val clampedAlpha = alpha.coerceIn(0f, 1f)
    // Keyed so a new sprite or asset URI gets a fresh attempt at the bundled file.
    var bundledLoadFailed by remember(spritePath, bundledSpriteUri) { mutableStateOf(false) }
    var bundledImageReady by remember(spritePath, bundledSpriteUri) { mutableStateOf(false) }
    var animationRequestReady by remember(animatedUrl) { mutableStateOf(false) }
    // Keyed on animationRequestReady, so each time the GIF layer is re-armed or torn down this
    // flag restarts at false and the static image stays visible until the GIF loads.
    var animatedImageReady by remember(animationRequestReady, animatedUrl) { mutableStateOf(false) }
    val usesBundledImage = bundledSpriteUri != null && !bundledLoadFailed
    val imageModel = if (usesBundledImage) bundledSpriteUri else spritePath
    // Only a bundled load can fall back. Once the model is the remote spritePath, an error just
    // leaves the placeholder icon.
    val canRetryRemote = usesBundledImage

    // Readiness is cleared first, so switching animated off drops the GIF layer at once. A change
    // to either key restarts the effect and cancels any pending delay.
    LaunchedEffect(animated, animatedUrl) {
        animationRequestReady = false
        if (animated && animatedUrl != null) {
            delay(ANIMATION_FOCUS_SETTLE_MILLIS)
            animationRequestReady = true
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        when {
            egg -> {
                Text(
                    text = "EGG",
                    color = color.copy(alpha = color.alpha * clampedAlpha),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            spritePath.isBlank() -> {
                Icon(
                    imageVector = Icons.Default.CatchingPokemon,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(10.dp),
                    tint = color.copy(alpha = (color.alpha * 0.58f) * clampedAlpha),
                )
            }
            else -> {
                // The faint icon sits under the image until either layer reports success.
                if (!bundledImageReady && !animatedImageReady) {
                    Icon(
                        imageVector = Icons.Default.CatchingPokemon,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(12.dp),
                        tint = color.copy(alpha = (color.alpha * 0.42f) * clampedAlpha),
                    )
                }
                AsyncImage(
                    model = imageModel,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(if (animatedImageReady) 0f else clampedAlpha),
                    onLoading = { bundledImageReady = false },
                    onSuccess = { bundledImageReady = true },
                    onError = {
                        bundledImageReady = false
                        if (canRetryRemote) bundledLoadFailed = true
                    },
                    contentScale = ContentScale.Fit,
                    colorFilter = filter,
                )
                // Drawn after the static image, so it sits on top in the Box.
                if (animationRequestReady && animatedRequest != null) {
                    AsyncImage(
                        model = animatedRequest,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(clampedAlpha),
                        onLoading = { animatedImageReady = false },
                        onSuccess = { animatedImageReady = true },
                        onError = { animatedImageReady = false },
                        contentScale = ContentScale.Fit,
                        colorFilter = filter,
                    )
                }
            }
        }
    }
}
