/*
 * Two-value enum naming the FILTERS and GRID zones.
 */
package dev.renvaro.android.dex

enum class NationalDexControllerZone { FILTERS, GRID }
