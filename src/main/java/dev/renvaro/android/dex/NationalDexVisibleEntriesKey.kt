/*
 * Bundles the catalog with every search and filter input; as a data class, two keys are equal only
 * when all seven values match.
 */
package dev.renvaro.android.dex

import dev.renvaro.android.network.NationalDexCatalog

internal data class NationalDexVisibleEntriesKey(
    val catalog: NationalDexCatalog?,
    val search: String,
    val generation: Int?,
    val type: String?,
    val ownership: DexOwnershipFilter,
    val appearance: DexAppearanceMode,
    val showForms: Boolean,
)
