/*
 * Maps a game code to a bundled drawable and renders it. When the code has no bundled drawable, it
 * renders a rounded, tinted badge with a short text label instead. The lookup and the fallback
 * label both trim and uppercase the code with the root locale, so matching ignores case and
 * surrounding spaces. GameArtworkImage resolves the drawable once per composition and picks one
 * branch from the result.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.renvaro.android.R

import java.util.Locale

/**
 * Returns null for any code outside the listed set, including blank codes. For example, " red "
 * normalises to "RED" and matches, while "Red Version" does not.
 */
internal fun gameArtworkResource(gameCode: String): Int? =
    when (normalizeGameCode(gameCode)) {
        "RED" -> R.drawable.game_art_rb_r
        "BLUE" -> R.drawable.game_art_rb_b
        "YELLOW" -> R.drawable.game_art_y
        "GOLD" -> R.drawable.game_art_gs_g
        "SILVER" -> R.drawable.game_art_gs_s
        "CRYSTAL" -> R.drawable.game_art_c
        "RUBY" -> R.drawable.game_art_rs_r
        "SAPPHIRE" -> R.drawable.game_art_rs_s
        "EMERALD" -> R.drawable.game_art_e
        "FIRERED" -> R.drawable.game_art_frlg_fr
        "LEAFGREEN" -> R.drawable.game_art_frlg_lg
        "DIAMOND" -> R.drawable.game_art_dp_d
        "PEARL" -> R.drawable.game_art_dp_p
        "PLATINUM" -> R.drawable.game_art_pt
        "HEARTGOLD" -> R.drawable.game_art_hgss_hg
        "SOULSILVER" -> R.drawable.game_art_hgss_ss
        "BLACK" -> R.drawable.game_art_bw_b
        "WHITE" -> R.drawable.game_art_bw_w
        "BLACK2" -> R.drawable.game_art_b2w2_b2
        "WHITE2" -> R.drawable.game_art_b2w2_w2
        "X" -> R.drawable.game_art_xy_x
        "Y" -> R.drawable.game_art_xy_y
        "OMEGARUBY" -> R.drawable.game_art_oras_or
        "ALPHASAPPHIRE" -> R.drawable.game_art_oras_as
        "SUN" -> R.drawable.game_art_sm_s
        "MOON" -> R.drawable.game_art_sm_m
        "ULTRASUN" -> R.drawable.game_art_usum_us
        "ULTRAMOON" -> R.drawable.game_art_usum_um
        else -> null
    }

/**
 * Builds a label of at most four characters: the normalised code if it is not blank, otherwise the
 * display name's letters and digits uppercased, otherwise "GAME". For example, code "" with name
 * "My Game 2" gives "MYGAME2", which is cut to "MYGA".
 */
internal fun gameArtworkFallbackLabel(gameCode: String, displayName: String): String {
    val normalisedCode = normalizeGameCode(gameCode)
    val label =
        if (normalisedCode.isNotEmpty()) {
            normalisedCode
        } else {
            displayName
                .filter { it.isLetterOrDigit() }
                .uppercase(Locale.ROOT)
        }
    // take(4) keeps short codes such as "XD" whole. ifEmpty only applies when both sources yield
    // nothing, such as a blank code with a name made only of punctuation.
    return label.take(4).ifEmpty { "GAME" }
}

/**
 * Locale.ROOT keeps the uppercasing independent of the device locale, so the mappings behave the
 * same everywhere.
 */
private fun normalizeGameCode(gameCode: String): String = gameCode.trim().uppercase(Locale.ROOT)

@Composable
internal fun GameArtworkImage(
    gameCode: String,
    displayName: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val artworkResource = gameArtworkResource(gameCode)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Null means the code has no bundled art, so the text badge stands in. The caller's
        // contentDescription is applied only in the image branch.
        if (artworkResource != null) {
            Image(
                painter = painterResource(id = artworkResource),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Box(
                    modifier = Modifier.padding(horizontal = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label is a single line with no wrap and clipped overflow, because it
                    // must fit a small tile; this is why it is capped at four characters.
                    Text(
                        text = gameArtworkFallbackLabel(gameCode, displayName),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        lineHeight = 11.sp,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
