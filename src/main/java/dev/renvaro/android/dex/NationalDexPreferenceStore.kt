/*
 * Reads and writes the appearance mode and the show-forms flag.
 */
package dev.renvaro.android.dex

interface NationalDexPreferenceStore {
  fun readAppearance(): DexAppearanceMode
  fun readShowForms(): Boolean
  fun writeAppearance(value: DexAppearanceMode)
  fun writeShowForms(value: Boolean)
}
