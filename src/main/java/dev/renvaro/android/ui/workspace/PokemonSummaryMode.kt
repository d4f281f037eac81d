/*
 * A two-valued choice between a compact and an expanded summary mode.
 */
package dev.renvaro.android.ui.workspace

enum class PokemonSummaryMode {
    COMPACT,
    EXPANDED
}
