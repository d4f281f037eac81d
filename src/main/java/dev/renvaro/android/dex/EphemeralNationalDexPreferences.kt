/*
 * Store that never persists: reads always give ALL and false, and writes are dropped.
 */
package dev.renvaro.android.dex

internal object EphemeralNationalDexPreferences : NationalDexPreferenceStore {
  override fun readAppearance(): DexAppearanceMode = DexAppearanceMode.ALL
  override fun readShowForms(): Boolean = false
  override fun writeAppearance(value: DexAppearanceMode) = Unit
  override fun writeShowForms(value: Boolean) = Unit
}
