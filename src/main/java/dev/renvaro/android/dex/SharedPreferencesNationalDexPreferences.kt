/*
 * Keeps the dex show-forms flag and appearance mode in SharedPreferences, storing the appearance
 * as its enum name.
 */
package dev.renvaro.android.dex

import android.content.SharedPreferences
import androidx.core.content.edit

internal class SharedPreferencesNationalDexPreferences(private val preferences: SharedPreferences) : NationalDexPreferenceStore {
    override fun readShowForms(): Boolean = preferences.getBoolean("national-dex-show-forms", false)
    override fun writeShowForms(value: Boolean) { preferences.edit { putBoolean("national-dex-show-forms", value) } }
    /**
     * A missing or unrecognised stored name yields ALL, because valueOf throws on an unmatched
     * name and runCatching turns that failure into the default.
     */
    override fun readAppearance(): DexAppearanceMode = runCatching {
        DexAppearanceMode.valueOf(preferences.getString("national-dex-appearance", "ALL") ?: "ALL")
    }.getOrDefault(DexAppearanceMode.ALL)
    override fun writeAppearance(value: DexAppearanceMode) { preferences.edit { putString("national-dex-appearance", value.name) } }
}
