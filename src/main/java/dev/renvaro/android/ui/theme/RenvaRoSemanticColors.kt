/*
 * Names colors by the role they play rather than by hue, so UI code asks for cloud or warning
 * instead of a palette entry.
 */
package dev.renvaro.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Most roles pair a color with an on-color for content drawn over it, and isDark records which
 * scheme the set belongs to.
 */
data class RenvaRoSemanticColors(
    val cloud: Color,
    val onCloud: Color,
    val cloudContainer: Color,
    val onCloudContainer: Color,
    val saveFile: Color,
    val onSaveFile: Color,
    val saveFileContainer: Color,
    val onSaveFileContainer: Color,
    val transfer: Color,
    val onTransfer: Color,
    val warning: Color,
    val warningText: Color,
    val onWarning: Color,
    val focusRing: Color,
    val selectedContainer: Color,
    val onSelectedContainer: Color,
    val glassSurface: Color,
    val glassBorder: Color,
    val divider: Color,
    val scrimStrong: Color,
    val isDark: Boolean,
)
