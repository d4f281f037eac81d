/*
 * Names the three outline states a National Dex card can show.
 */
package dev.renvaro.android.ui.dex

enum class NationalDexCardOutline { FOCUS, OWNED, MISSING }
