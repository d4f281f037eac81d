package dev.renvaro.android.ui.dex

/**
 * Every visual decision for one dex card, including its outline and whether taps respond.
 */
data class NationalDexCardVisualPolicy(
    val spriteSaturation: Float,
    val spriteAlpha: Float,
    val showOwnedBadge: Boolean,
    val showMissingBadge: Boolean,
    val outline: NationalDexCardOutline,
    val interactionEnabled: Boolean,
)
