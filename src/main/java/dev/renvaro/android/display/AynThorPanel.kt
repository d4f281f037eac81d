/*
 * Two constants, TOP and LOWER, with no fields or behavior of their own.
 */
package dev.renvaro.android.display

enum class AynThorPanel { TOP, LOWER }
