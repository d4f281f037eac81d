/*
 * Three appearance choices, read and written through NationalDexPreferenceStore.
 */
package dev.renvaro.android.dex

enum class DexAppearanceMode { ALL, NORMAL, SHINY }
