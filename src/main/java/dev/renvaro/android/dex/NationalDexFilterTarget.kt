/*
 * Six targets: the four picker names, with SEARCH first and FORMS last.
 */
package dev.renvaro.android.dex

enum class NationalDexFilterTarget { SEARCH, GENERATION, TYPE, OWNERSHIP, APPEARANCE, FORMS }
