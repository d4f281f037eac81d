/*
 * One bulk action entry with its label, enabled flag and optional reason.
 */
package dev.renvaro.android.workspace

data class BulkActionOption(
    val action: BulkPokemonAction,
    val label: String,
    val enabled: Boolean,
    val reason: String? = null,
)
