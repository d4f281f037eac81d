/*
 * Turns a card's owned and focused flags into sprite tint, badge visibility, outline and
 * interaction settings for drawing a National Dex card.
 */
package dev.renvaro.android.ui.dex

/**
 * The factory below sets interactionEnabled to true for every combination of flags.
 */
data class NationalDexCardVisualPolicy(
    val spriteSaturation: Float,
    val spriteAlpha: Float,
    val showOwnedBadge: Boolean,
    val showMissingBadge: Boolean,
    val outline: NationalDexCardOutline,
    val interactionEnabled: Boolean,
)

/**
 * Missing entries are drawn in greyscale and faded until focused; focus outranks the ownership
 * outline.
 */
fun nationalDexCardVisualPolicy(owned: Boolean, focused: Boolean): NationalDexCardVisualPolicy =
    NationalDexCardVisualPolicy(
        spriteSaturation = if (owned) 1f else 0f,
        spriteAlpha = if (owned || focused) 1f else 0.6f,
        showOwnedBadge = owned,
        showMissingBadge = !owned,
        outline = when {
            /**
             * Example: a focused card that is not owned gets the FOCUS outline and alpha 1, but
             * saturation stays 0, so it remains greyscale.
             */
            focused -> NationalDexCardOutline.FOCUS
            owned -> NationalDexCardOutline.OWNED
            else -> NationalDexCardOutline.MISSING
        },
        interactionEnabled = true,
    )
