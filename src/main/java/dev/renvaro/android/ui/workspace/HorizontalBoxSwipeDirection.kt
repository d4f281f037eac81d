/*
 * Names the two directions a horizontal box swipe can move toward.
 */
package dev.renvaro.android.ui.workspace

internal enum class HorizontalBoxSwipeDirection {
    PREVIOUS,
    NEXT,
}
