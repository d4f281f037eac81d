package dev.renvaro.android.workspace

/**
 * Holds one action with its label, enabled flag and optional reason text.
 */
data class PokemonActionOption(
    val action: PokemonAction,
    val label: String,
    val enabled: Boolean,
    val reason: String? = null,
)
