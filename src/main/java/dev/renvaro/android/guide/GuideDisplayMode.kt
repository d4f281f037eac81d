/*
 * Whether the guide is hidden or shown on the lower presentation display.
 */
package dev.renvaro.android.guide

enum class GuideDisplayMode {
    CLOSED,
    LOWER_PRESENTATION
}
