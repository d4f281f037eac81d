/*
 * Bundles five named Compose brushes so theme gradients travel together as one value.
 */
package dev.renvaro.android.ui.theme

import androidx.compose.ui.graphics.Brush

data class RenvaRoGradients(
    val background: Brush,
    val cloud: Brush,
    val saveFile: Brush,
    val transfer: Brush,
    val selectionGlow: Brush,
)
