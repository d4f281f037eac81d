/*
 * Computes National Dex grid dimensions: a fixed dual-grid geometry, plus card heights and widths
 * that split a viewport evenly after removing padding and the gaps between cards.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.NATIONAL_DEX_COLUMNS_PER_SCREEN
import dev.renvaro.android.dex.NATIONAL_DEX_ROWS_PER_SCREEN

/**
 * Returns constant sizes that do not depend on the screen.
 */
fun nationalDexDualGridGeometry(): NationalDexDualGridGeometry {
    return NationalDexDualGridGeometry(
        gridWidth = 460.dp,
        gridHeight = 384.dp,
        cardHeight = 72.dp,
    )
}

fun nationalDexFittedCardHeight(
    viewportHeight: Dp,
    rows: Int = NATIONAL_DEX_ROWS_PER_SCREEN,
    verticalContentPadding: Dp = 0.dp,
    verticalSpacing: Dp = 4.dp,
): Dp {
    require(rows > 0) { "Rows must be positive." }
    // Example: a 300dp viewport with 4 rows, no padding and 4dp spacing gives (300 − 3·4)/4 =
    // 72dp, and the result never drops below 1dp.
    return ((viewportHeight - (verticalContentPadding + verticalSpacing * (rows - 1))) / rows)
        .coerceAtLeast(1.dp)
}

fun nationalDexFittedCardWidth(
    viewportWidth: Dp,
    columns: Int = NATIONAL_DEX_COLUMNS_PER_SCREEN,
    horizontalContentPadding: Dp = 0.dp,
    horizontalSpacing: Dp = 4.dp,
): Dp {
    require(columns > 0) { "Columns must be positive." }
    // Uses the same split as the height, with columns − 1 gaps.
    return ((viewportWidth - (horizontalContentPadding + horizontalSpacing * (columns - 1))) / columns)
        .coerceAtLeast(1.dp)
}
