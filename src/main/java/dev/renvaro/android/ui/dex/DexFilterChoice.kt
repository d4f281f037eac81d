package dev.renvaro.android.ui.dex

/**
 * A single selectable option in the National Dex filter.
 */
internal data class DexFilterChoice(
    val id: String,
    val label: String,
    val selected: Boolean,
    val typeIcon: String? = null,
    val enabled: Boolean = true,
    val note: String? = null,
    val select: () -> Unit,
)
