package dev.renvaro.android.ui.dex

/**
 * A single selectable option in the National Dex filter.
 */
internal data class DexFilterChoice(
    val id: String,
    val label: String,
    val selected: Boolean,
    val typeBadge: String? = null,
    val enabled: Boolean = true,
    val supportingText: String? = null,
    val onClick: () -> Unit,
)
