/*
 * Holds one immutable snapshot of the National Dex screen: the loaded catalog, the search and
 * filter settings, controller focus, the details panel and error text. Because every field is a
 * val, each change means building a new instance, and the two derived getters recompute from
 * whatever values that instance holds.
 */
package dev.renvaro.android.dex

import dev.renvaro.android.network.NationalDexCatalog
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PokemonDetail

/**
 * With every default, no catalog is loaded, nothing is selected or open, search is empty, and
 * generation and type are unset while ownership and appearance sit at ALL.
 */
data class NationalDexUiState(
    val catalog: NationalDexCatalog? = null,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val search: String = "",
    val generation: Int? = null,
    val type: String? = null,
    val ownership: DexOwnershipFilter = DexOwnershipFilter.ALL,
    val appearance: DexAppearanceMode = DexAppearanceMode.ALL,
    val showForms: Boolean = false,
    val selectedVariantId: String? = null,
    val controllerZone: NationalDexControllerZone = NationalDexControllerZone.GRID,
    val controllerFilterTarget: NationalDexFilterTarget = NationalDexFilterTarget.SEARCH,
    val detailsVariantId: String? = null,
    val pokemonDetail: PokemonDetail? = null,
    val detailsLoading: Boolean = false,
    val detailsError: String? = null,
    val filterPicker: NationalDexFilterPicker? = null,
    val searchOpen: Boolean = false,
    val dexWindowStart: Int = 0,
    val error: String? = null,
) {
    /**
     * The variant shown in the details view, looked up in the current scope first and
     * then among all catalog variants.
     */
    val detailsVariant: NationalDexVariant?
        get() = catalog?.variants
            ?.let { nationalDexScope(it, showForms) }
            ?.firstOrNull { it.id == detailsVariantId }
            ?: catalog?.variants?.firstOrNull { it.id == detailsVariantId }

    /**
     * True while any overlay is up, so searchOpen alone makes it true even when no details variant
     * or filter picker is set.
     */
    val controllerModalActive: Boolean get() = detailsVariantId != null || filterPicker != null || searchOpen
}
