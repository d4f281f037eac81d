/*
 * Holds the grid width, grid height and card height used by the dual-grid layout.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.ui.unit.Dp

data class NationalDexDualGridGeometry internal constructor(
    val gridWidth: Dp,
    val gridHeight: Dp,
    val cardHeight: Dp,
)
