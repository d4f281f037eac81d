/*
 * Four pickers, each also named in NationalDexFilterTarget, which adds SEARCH and FORMS.
 */
package dev.renvaro.android.dex

enum class NationalDexFilterPicker { GENERATION, TYPE, OWNERSHIP, APPEARANCE }
