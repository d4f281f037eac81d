/*
 * Draws a Pokémon's animated artwork inside a translucent circular themed surface, taking the
 * sprite path and slug from the detail when it supplies them and from the list entry otherwise,
 * and sizing the circle by layout orientation.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PokemonDetail
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.ui.workspace.PokemonArtworkImage

/**
 * Keeps its inputs as constructor fields and is rendered by calling the instance like a composable
 * function.
 */
internal class PokemonDetailArtwork(
    private val horizontal: Boolean,
    private val detail: PokemonDetail?,
    private val entry: NationalDexVariant,
    private val shiny: Boolean,
) {
    @Composable operator fun invoke() {
        // Each value falls back to entry on its own whenever the detail expression yields null,
        // including when detail itself is null.
        val spritePath = detail?.spritePath ?: entry.spritePath
        val slug = detail?.slug ?: entry.slug
        // The circle is 172 dp across when horizontal and 142 dp otherwise; the image fills it
        // minus 12 dp per side, leaving 148 or 118 dp.
        Surface(
            modifier = Modifier.size(if (horizontal) 172.dp else 142.dp),
            shape = CircleShape, color = MaterialTheme.renvaRoColors.cloudContainer.copy(alpha = 0.76f),
            contentColor = MaterialTheme.renvaRoColors.onCloudContainer, tonalElevation = 0.dp, shadowElevation = 0.dp,
            border = BorderStroke(1.dp, MaterialTheme.renvaRoColors.cloud.copy(alpha = 0.34f)),
        ) {
            PokemonArtworkImage(
                spritePath = spritePath,
                variantSlug = slug,
                modifier = Modifier.fillMaxSize().padding(12.dp),
                shiny = shiny,
                animated = true,
                color = MaterialTheme.renvaRoColors.cloud,
            )
        }
    }
}
