package dev.renvaro.android.ui.workspace

// Decides whether the compact landscape chrome applies to a given window size.
fun useCompactLandscapeChrome(
    widthDp: Int,
    heightDp: Int,
    presentationActive: Boolean,
): Boolean =
    presentationActive || (widthDp > heightDp && heightDp <= 480)
