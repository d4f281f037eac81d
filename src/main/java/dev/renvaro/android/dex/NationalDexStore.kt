/*
 * Holds the whole state of a National Pokédex screen in one StateFlow and turns touch, controller
 * and repository events into new immutable copies of that state. The catalog and Pokémon details
 * load in coroutines on the given scope. Each load captures a generation counter, and its result
 * is dropped if the counter has moved on by the time it arrives. Filtering goes through
 * visibleNationalDexEntries, memoized by cachedVisibleEntries. Most changes end in
 * reconcileSelection, so the selection stays inside the visible list and the two-screen, 60-entry
 * window, aligned to six-column rows, stays around it. The appearance and show-forms choices are
 * read from the preference store when the object is built and written back whenever the user
 * changes them.
 */
package dev.renvaro.android.dex

import android.content.SharedPreferences
import dev.renvaro.android.network.NationalDexRepository
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PcWorkspace
import dev.renvaro.android.network.PokemonDetail
import dev.renvaro.android.network.PokemonDetailRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The primary constructor is private, and the three public ones differ only in how the preference
 * store is supplied. Their default detail repository is the catalog repository itself when it also
 * implements PokemonDetailRepository, otherwise null. With null, details open without any loading.
 */
class NationalDexStore private constructor(
    private val repository: NationalDexRepository,
    private val detailRepository: PokemonDetailRepository?,
    private val scope: CoroutineScope,
    private val preferences: NationalDexPreferenceStore,
) {
    /**
     * Passes EphemeralNationalDexPreferences as the store. The default scope runs on
     * Dispatchers.Main.immediate under a SupervisorJob, so one failed launch does not cancel the
     * other loads.
     */
    constructor(
        repository: NationalDexRepository,
        detailRepository: PokemonDetailRepository? = repository as? PokemonDetailRepository,
        scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    ) : this(
        repository,
        detailRepository,
        scope,
        EphemeralNationalDexPreferences,
    )

    /**
     * Wraps the given SharedPreferences in SharedPreferencesNationalDexPreferences before
     * delegating.
     */
    constructor(
        repository: NationalDexRepository,
        preferences: SharedPreferences,
        detailRepository: PokemonDetailRepository? = repository as? PokemonDetailRepository,
        scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    ) : this(
        repository,
        detailRepository,
        scope,
        SharedPreferencesNationalDexPreferences(preferences),
    )

    /**
     * Takes a ready NationalDexPreferenceStore. Its parameter order differs from the private
     * constructor, so the two signatures stay distinct.
     */
    constructor(
        repository: NationalDexRepository,
        preferences: NationalDexPreferenceStore,
        detailRepository: PokemonDetailRepository? = repository as? PokemonDetailRepository,
        scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    ) : this(
        repository,
        detailRepository,
        scope,
        preferences,
    )

    /**
     * Kept apart from the state because state.appearance is forced to ALL while ownership metadata
     * is missing. The stored choice comes back on the next refresh that has metadata.
     */
    private var preferredShowForms = preferences.readShowForms()
    private var preferredAppearance = preferences.readAppearance()
    private val _state = MutableStateFlow(
        NationalDexUiState(
            appearance = preferredAppearance,
            showForms = preferredShowForms,
        ),
    )
    /**
     * Bumped by refresh and reset. A catalog result is applied only when this still equals the
     * value captured when its load was launched.
     */
    private var requestGeneration = 0L
    val state: StateFlow<NationalDexUiState> = _state.asStateFlow()

    // Reuses the last filtered result while the filter inputs are unchanged.
    private var visibleEntriesCacheKey: NationalDexVisibleEntriesKey? = null
    /**
     * Single-slot memo for cachedVisibleEntries. It is replaced whenever any filter input in the
     * key differs from the previous call.
     */
    private var visibleEntriesCache = emptyList<NationalDexVariant>()
    /**
     * Bumped by every details load and by closeDetails, endControllerSession, reset and
     * pruneStaleSelection. A pending details result whose captured value no longer matches is
     * discarded.
     */
    private var detailRequestGeneration = 0L
    /**
     * The third constructor argument (true) makes this map access-ordered, so reads move an entry
     * to the end. removeEldestEntry runs after each put, so putting a 13th distinct slug evicts
     * the least recently used one and the size stays at 12.
     */
    private val detailCache = object : LinkedHashMap<String, PokemonDetail>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, PokemonDetail>?) =
            size > MAX_CACHED_DETAILS
    }

    /**
     * The spinner shows by default only before the first catalog exists. While a refresh is
     * running, further calls return at once instead of starting a second load.
     */
    fun refresh(showSpinner: Boolean = _state.value.catalog == null) {
        if (_state.value.refreshing) return
        val myGeneration = ++requestGeneration
        _state.update { it.copy(loading = showSpinner, refreshing = true, error = null) }
        scope.launch {
            // runCatching turns any thrown exception into the failure branch. The state is only
            // touched when this is still the newest request.
            runCatching { repository.loadNationalDex() }
                .onSuccess { catalog ->
                    if (myGeneration != requestGeneration) return@onSuccess
                    // The open details survive only if their variant id still exists in the new
                    // catalog. Otherwise the detail, its loading flag and its error are cleared
                    // together.
                    _state.update { current ->
                        val detailsVariantId = current.detailsVariantId?.takeIf { id ->
                            catalog.variants.any { it.id == id }
                        }
                        // A type filter that no variant in the new catalog carries is dropped to
                        // null. reconcileSelection then re-picks the selection and the window
                        // against the new filtered list.
                        current.copy(
                            catalog = catalog,
                            loading = false,
                            refreshing = false,
                            type = current.type?.takeIf { selected ->
                                catalog.variants.any { selected in it.types }
                            },
                            // Without ownership metadata only the All appearance is available.
                            appearance = if (catalog.ownershipMetadataReady) preferredAppearance
                            else DexAppearanceMode.ALL,
                            detailsVariantId = detailsVariantId,
                            pokemonDetail = current.pokemonDetail?.takeIf { detailsVariantId != null },
                            detailsLoading = current.detailsLoading && detailsVariantId != null,
                            detailsError = current.detailsError?.takeIf { detailsVariantId != null },
                            error = null,
                        ).reconcileSelection()
                    }
                }
                .onFailure { error ->
                    if (myGeneration == requestGeneration) {
                        // A failed refresh keeps the last loaded catalog and only reports the error.
                        _state.update {
                            // With no exception message, a fixed fallback text is shown instead.
                            it.copy(
                                loading = false,
                                refreshing = false,
                                error = error.message ?: "The National Pokédex could not be loaded.",
                            )
                        }
                    }
                }
        }
    }

    fun setSearch(value: String) {
        // The query is cut to its first 80 characters before filtering.
        _state.update { it.copy(search = value.take(80)).reconcileSelection() }
    }

    fun setGeneration(value: Int?) {
        // Only generations 1 through 7 are kept. Any other value, such as 0 or 8, becomes null,
        // which turns the generation filter off.
        _state.update { it.copy(generation = value?.takeIf { generation -> generation in 1..7 }).reconcileSelection() }
    }

    /**
     * The value is trimmed and kept only if some catalog variant lists that type. A blank value,
     * an unknown type or a missing catalog all clear the filter.
     */
    fun setType(value: String?) {
        _state.update { current ->
            val type = value?.trim()?.takeIf { selected ->
                selected.isNotEmpty() && selected in current.catalog?.variants.orEmpty()
                    .flatMap { it.types }.toSet()
            }
            current.copy(type = type).reconcileSelection()
        }
    }

    fun setOwnership(value: DexOwnershipFilter) {
        _state.update { it.copy(ownership = value).reconcileSelection() }
    }

    fun setAppearance(value: DexAppearanceMode) {
        // A mode other than ALL is ignored until a loaded catalog reports ownership metadata. In
        // that case nothing is stored or written.
        val ownershipReady = _state.value.catalog?.ownershipMetadataReady == true
        if (value != DexAppearanceMode.ALL && !ownershipReady) return
        preferredAppearance = value
        preferences.writeAppearance(value)
        _state.update { it.copy(appearance = value).reconcileSelection() }
    }

    /**
     * The choice is stored and persisted before the state copy, because refresh and reset rebuild
     * state from the stored fields.
     */
    fun setShowForms(value: Boolean) {
        preferredShowForms = value
        preferences.writeShowForms(value)
        _state.update { it.copy(showForms = value).reconcileSelection() }
    }

    /**
     * Ignored while a modal is active. selectNationalDexVariant leaves the state unchanged when
     * the id is not in the visible list.
     */
    fun selectVariant(variantId: String) {
        _state.update {
            if (it.controllerModalActive) return@update it
            val visible = cachedVisibleEntries(it)
            selectNationalDexVariant(it, variantId, visible)
        }
    }

    /**
     * Moves controller focus by direction. In the filter column only the sign of dy matters, and
     * moving right jumps to the grid. In the grid, moving left from the first column jumps to the
     * filters.
     */
    fun moveController(dx: Int, dy: Int) {
        _state.update { current ->
            if (current.controllerModalActive) return@update current
            if (current.controllerZone == NationalDexControllerZone.FILTERS) {
                if (dx > 0) return@update current.copy(controllerZone = NationalDexControllerZone.GRID)
                if (dy == 0) return@update current
                val targets = NationalDexFilterTarget.entries
                // An unknown current target counts as the first one. The next index is clamped, so
                // moving past either end stays on the end target.
                val currentIndex = targets.indexOf(current.controllerFilterTarget).coerceAtLeast(0)
                val nextIndex = (currentIndex + dy.coerceIn(-1, 1)).coerceIn(targets.indices)
                return@update current.copy(controllerFilterTarget = targets[nextIndex])
            }

            val visible = cachedVisibleEntries(current)
            // With an empty grid, only a move back to the filters has any effect.
            if (visible.isEmpty()) {
                return@update if (dx < 0) {
                    current.copy(controllerZone = NationalDexControllerZone.FILTERS)
                } else {
                    current
                }
            }

            // A selection that is not in the list is treated as index 0.
            var index = visible.indexOfFirst { it.id == current.selectedVariantId }
                .coerceAtLeast(0)
            val column = index % NATIONAL_DEX_COLUMNS_PER_SCREEN
            if (dx < 0 && column == 0) {
                return@update current.copy(controllerZone = NationalDexControllerZone.FILTERS)
            }
            // The grid is six columns wide.
            index = when {
                dx < 0 -> index - 1
                dx > 0 && column < 5 && index + 1 < visible.size -> index + 1
                dy < 0 && index >= NATIONAL_DEX_COLUMNS_PER_SCREEN -> index - NATIONAL_DEX_COLUMNS_PER_SCREEN
                dy > 0 && index + NATIONAL_DEX_COLUMNS_PER_SCREEN < visible.size -> index + NATIONAL_DEX_COLUMNS_PER_SCREEN
                else -> index
            }
            // Routing through selectNationalDexVariant also scrolls the window so the new
            // selection stays inside it.
            selectNationalDexVariant(current, visible[index].id, visible)
        }
    }

    fun focusControllerZone(zone: NationalDexControllerZone) {
        _state.update { it.copy(controllerZone = zone) }
    }

    fun focusFilterTarget(target: NationalDexFilterTarget) {
        _state.update { it.copy(controllerFilterTarget = target) }
    }

    /**
     * Jumps the window a full page of 60 forward or back and keeps the selection at the same
     * offset within the window. A direction of 0, an active modal or an empty list leaves the
     * state unchanged.
     */
    fun stepWindowPage(direction: Int) {
        _state.update { current ->
            if (direction == 0 || current.controllerModalActive) return@update current
            val visible = cachedVisibleEntries(current)
            if (visible.isEmpty()) return@update current
            val window = dualNationalDexWindow(
                entries = visible,
                selectedVariantId = current.selectedVariantId,
                windowStart = current.dexWindowStart,
            )
            // This is the last start aligned down to a row. For example, 130 entries give 130 - 60
            // = 70, which rounds down to 66.
            val maxPageStart = alignNationalDexRow((visible.size - NATIONAL_DEX_ENTRIES_PER_WINDOW).coerceAtLeast(0), NATIONAL_DEX_COLUMNS_PER_SCREEN, roundUp = false)
            // Forward goes to the next multiple of 60, capped at maxPageStart. Backward goes to
            // the previous multiple, or to the start of the current page when the window is not
            // page-aligned. With 130 entries, going forward from 0 gives 60, then 66; going back
            // from 66 gives 60, then 0.
            val targetStart = if (direction > 0) {
                (((window.startIndex / NATIONAL_DEX_ENTRIES_PER_WINDOW) + 1) * NATIONAL_DEX_ENTRIES_PER_WINDOW).coerceAtMost(maxPageStart)
            } else if (window.startIndex % NATIONAL_DEX_ENTRIES_PER_WINDOW == 0) {
                (window.startIndex - NATIONAL_DEX_ENTRIES_PER_WINDOW).coerceAtLeast(0)
            } else {
                (window.startIndex / NATIONAL_DEX_ENTRIES_PER_WINDOW) * NATIONAL_DEX_ENTRIES_PER_WINDOW
            }
            if (targetStart == window.startIndex) return@update current

            // The selection's offset inside the old window is reapplied at the new start and
            // clamped to the last entry. For example, offset 13 at new start 60 selects index 73.
            val selectedIndex = visible.indexOfFirst { it.id == current.selectedVariantId }
                .coerceAtLeast(0)
            val selectedOffset = (selectedIndex - window.startIndex).coerceIn(0, 59)
            val nextSelectedIndex = (targetStart + selectedOffset).coerceAtMost(visible.lastIndex)
            current.copy(
                dexWindowStart = targetStart,
                selectedVariantId = visible[nextSelectedIndex].id,
                controllerZone = NationalDexControllerZone.GRID,
            )
        }
    }

    /**
     * Follows the lower list's scroll position. The first visible item index is turned into a
     * row-aligned window start, and the selection keeps its offset within the window.
     */
    fun scrollLowerWindowTo(firstVisibleItemIndex: Int) {
        _state.update { current ->
            if (current.controllerModalActive) return@update current
            val visible = cachedVisibleEntries(current)
            if (visible.isEmpty()) return@update current
            val nextStart = lowerNationalDexWindowStart(visible.size, firstVisibleItemIndex)
            if (nextStart == current.dexWindowStart) return@update current
            val window = dualNationalDexWindow(
                entries = visible,
                selectedVariantId = current.selectedVariantId,
                windowStart = current.dexWindowStart,
            )
            // Clamping up to the window start means a missing selection (index -1), or one before
            // the window, maps to offset 0.
            val previousSelectedIndex = visible.indexOfFirst { it.id == current.selectedVariantId }
                .coerceAtLeast(window.startIndex)
            val visibleOffset = (previousSelectedIndex - window.startIndex).coerceIn(0, 59)
            current.copy(
                dexWindowStart = nextStart,
                selectedVariantId = visible[(nextStart + visibleOffset).coerceAtMost(visible.lastIndex)].id,
                controllerZone = NationalDexControllerZone.GRID,
            )
        }
    }

    /**
     * Does nothing while a modal is active. In the grid it opens details for the selection. In the
     * filters it opens the focused control, except that FORMS toggles in place.
     */
    fun controllerActivate() {
        val current = _state.value
        if (current.controllerModalActive) return
        when (current.controllerZone) {
            NationalDexControllerZone.GRID -> openSelectedDetails()
            NationalDexControllerZone.FILTERS -> when (current.controllerFilterTarget) {
                NationalDexFilterTarget.SEARCH -> openSearch()
                NationalDexFilterTarget.GENERATION -> openFilterPicker(NationalDexFilterPicker.GENERATION)
                NationalDexFilterTarget.TYPE -> openFilterPicker(NationalDexFilterPicker.TYPE)
                NationalDexFilterTarget.OWNERSHIP -> openFilterPicker(NationalDexFilterPicker.OWNERSHIP)
                NationalDexFilterTarget.APPEARANCE -> openFilterPicker(NationalDexFilterPicker.APPEARANCE)
                NationalDexFilterTarget.FORMS -> setShowForms(!current.showForms)
            }
        }
    }

    /**
     * Falls back to the first visible entry when the selection is not visible, and does nothing
     * when the list is empty.
     */
    fun openSelectedDetails() {
        val current = _state.value
        val visible = cachedVisibleEntries(current)
        val variantId = visible
            .firstOrNull { it.id == current.selectedVariantId }
            ?.id
            ?: visible.firstOrNull()?.id
            ?: return
        openDetails(variantId)
    }

    /**
     * Only accepts ids in the current filtered list, and moves the grid selection to that entry.
     */
    fun openDetails(variantId: String) {
        val current = _state.value
        if (current.controllerModalActive) return
        val variant = cachedVisibleEntries(current).firstOrNull { it.id == variantId } ?: return
        beginDetailsLoad(variant, updateGridSelection = true)
    }

    /**
     * Looks in the full catalog, so entries hidden by the filters can be opened too. The grid
     * selection and window are left unchanged.
     */
    fun openRelatedDetails(variantId: String) {
        val variant = _state.value.catalog?.variants.orEmpty().firstOrNull { it.id == variantId }
            ?: return
        beginDetailsLoad(variant, updateGridSelection = false)
    }

    /**
     * forceRefresh skips the cached detail, so the repository is asked again.
     */
    fun retryDetails() {
        val variant = _state.value.detailsVariant ?: return
        beginDetailsLoad(variant, updateGridSelection = false, forceRefresh = true)
    }

    fun closeDetails() {
        // Bumping the generation makes any in-flight details load drop its result.
        detailRequestGeneration += 1
        _state.update {
            it.copy(
                detailsVariantId = null,
                pokemonDetail = null,
                detailsLoading = false,
                detailsError = null,
            )
        }
    }

    /**
     * Opening a picker closes details and search. A late details result is still dropped
     * afterwards, because detailsVariantId is now null and no longer matches.
     */
    fun openFilterPicker(picker: NationalDexFilterPicker) {
        _state.update {
            if (it.controllerModalActive) it
            else it.copy(detailsVariantId = null, filterPicker = picker, searchOpen = false)
        }
    }

    fun closeFilterPicker() {
        _state.update { it.copy(filterPicker = null) }
    }

    fun openSearch() {
        _state.update {
            if (it.controllerModalActive) it
            else it.copy(detailsVariantId = null, filterPicker = null, searchOpen = true)
        }
    }

    fun closeSearch() {
        _state.update { it.copy(searchOpen = false) }
    }

    /**
     * Returns focus to the grid and closes details, pickers and search in one update.
     */
    fun endControllerSession() {
        detailRequestGeneration += 1
        _state.update {
            it.copy(
                controllerZone = NationalDexControllerZone.GRID,
                detailsVariantId = null,
                pokemonDetail = null,
                detailsLoading = false,
                detailsError = null,
                filterPicker = null,
                searchOpen = false,
            )
        }
    }

    // Bumping both generations makes in-flight loads discard their results.
    fun reset() {
        requestGeneration += 1
        detailRequestGeneration += 1
        detailCache.clear()
        // Replaces the whole state, keeping only the stored appearance and show-forms choices. The
        // catalog is dropped, so the next refresh shows the spinner by default.
        _state.value = NationalDexUiState(
            appearance = preferredAppearance,
            showForms = preferredShowForms,
        )
    }

    /**
     * Ownership comes from the PC workspace, so a changed workspace drops the cached and open
     * details and reloads a loaded catalog. The selection is kept only while it is still visible.
     */
    fun pruneStaleSelection(workspace: PcWorkspace?) {
        detailRequestGeneration += 1
        detailCache.clear()
        _state.update {
            it.copy(
                detailsVariantId = null,
                pokemonDetail = null,
                detailsLoading = false,
                detailsError = null,
            ).reconcileSelection()
        }
        // Reloads only when a workspace exists and a catalog was already loaded, without the
        // spinner. refresh itself returns early if a load is already running.
        if (workspace != null && _state.value.catalog != null) refresh(showSpinner = false)
    }

    /**
     * Shared path for every way of opening details. It reads the cache, bumps the details
     * generation, publishes the opening state, and then starts a load only when a repository
     * exists and nothing was cached.
     */
    private fun beginDetailsLoad(
        variant: NationalDexVariant,
        updateGridSelection: Boolean,
        forceRefresh: Boolean = false,
    ) {
        // A cache read also refreshes the slug's position in the access-ordered map.
        val cachedDetail = if (forceRefresh) null else detailCache[variant.slug]
        val myGeneration = ++detailRequestGeneration
        _state.update { current ->
            val selected = if (updateGridSelection) {
                selectNationalDexVariant(current, variant.id, cachedVisibleEntries(current))
            } else current
            selected.copy(
                controllerZone = NationalDexControllerZone.GRID,
                detailsVariantId = variant.id,
                pokemonDetail = cachedDetail,
                detailsLoading = cachedDetail == null && detailRepository != null,
                detailsError = null,
                filterPicker = null,
                searchOpen = false,
            )
        }
        val repository = detailRepository ?: return
        if (cachedDetail != null) return
        scope.launch {
            runCatching { repository.loadPokemonDetail(variant.slug) }
                .onSuccess { detail ->
                    if (myGeneration != detailRequestGeneration ||
                        _state.value.detailsVariantId != variant.id) return@onSuccess
                    // A response for a different id or slug is shown as an error and is not
                    // cached.
                    if (detail.id != variant.id || detail.slug != variant.slug) {
                        _state.update {
                            it.copy(
                                detailsLoading = false,
                                detailsError = "The server returned details for a different Pokémon.",
                            )
                        }
                        return@onSuccess
                    }
                    // Caching by slug lets a later open of the same slug skip the network, until a
                    // workspace change or reset clears the cache.
                    detailCache[variant.slug] = detail
                    _state.update { it.copy(pokemonDetail = detail, detailsLoading = false, detailsError = null) }
                }.onFailure { error ->
                    if (myGeneration == detailRequestGeneration &&
                        _state.value.detailsVariantId == variant.id
                    ) {
                        _state.update {
                            it.copy(
                                detailsLoading = false,
                                detailsError = error.message ?: "The Pokémon details could not be loaded.",
                            )
                        }
                    }
                }
        }
    }

    /**
     * Builds a key from every input that visibleNationalDexEntries reads and recomputes only when
     * the key differs from the last call. Repeated navigation on the same filters therefore reuses
     * one list.
     */
    private fun cachedVisibleEntries(state: NationalDexUiState): List<NationalDexVariant> {
        val key = NationalDexVisibleEntriesKey(
            catalog = state.catalog,
            search = state.search,
            generation = state.generation,
            type = state.type,
            ownership = state.ownership,
            appearance = state.appearance,
            showForms = state.showForms,
        )
        if (visibleEntriesCacheKey != key) {
            visibleEntriesCacheKey = key
            visibleEntriesCache = visibleNationalDexEntries(state)
        }
        return visibleEntriesCache
    }

    /**
     * Keeps the selection if it is still visible. Otherwise it picks the first visible entry, or
     * null when the list is empty. The window start is then recomputed so it contains that
     * selection.
     */
    private fun NationalDexUiState.reconcileSelection(): NationalDexUiState {
        val visible = cachedVisibleEntries(this)
        val reconciledSelection = selectedVariantId
            ?.takeIf { selected -> visible.any { it.id == selected } }
            ?: visible.firstOrNull()?.id
        return copy(
            selectedVariantId = reconciledSelection,
            dexWindowStart = dualNationalDexWindow(visible, reconciledSelection, windowStart = dexWindowStart).startIndex,
        )
    }

    private companion object {
        // Upper bound on cached detail entries.
        const val MAX_CACHED_DETAILS = 12
    }
}

/**
 * Grid width. moveController's column < 5 check assumes this value is 6.
 */
const val NATIONAL_DEX_COLUMNS_PER_SCREEN = 6

/**
 * Rows on one screen. Six columns by five rows gives the 30 entries of
 * NATIONAL_DEX_ENTRIES_PER_SCREEN.
 */
const val NATIONAL_DEX_ROWS_PER_SCREEN = 5

const val NATIONAL_DEX_ENTRIES_PER_SCREEN = 30

/**
 * A window is two stacked screens, upper and lower, so 60 entries.
 */
const val NATIONAL_DEX_ENTRIES_PER_WINDOW = NATIONAL_DEX_ENTRIES_PER_SCREEN * 2

/**
 * Splits entries into an upper and a lower screen starting at a computed index. Both sizes must be
 * positive. multiplyExact throws ArithmeticException instead of wrapping on overflow.
 */
fun dualNationalDexWindow(
    entries: List<NationalDexVariant>,
    selectedVariantId: String?,
    columnsPerScreen: Int = NATIONAL_DEX_COLUMNS_PER_SCREEN,
    rowsPerScreen: Int = NATIONAL_DEX_ROWS_PER_SCREEN,
    windowStart: Int? = null,
): DualNationalDexWindow {
    require(columnsPerScreen > 0) { "Columns per screen must be positive." }
    require(rowsPerScreen > 0) { "Rows per screen must be positive." }
    val screenSize = Math.multiplyExact(columnsPerScreen, rowsPerScreen)
    val combinedWindowSize = Math.multiplyExact(screenSize, 2)
    // A missing selection counts as index 0.
    val selectedIndex = entries.indexOfFirst { it.id == selectedVariantId }
        .coerceAtLeast(0)
    val start =
        when (windowStart) {
            // Without a current start, the window snaps to the page containing the selection. For
            // example, selection 75 gives 75 / 60 * 60 = 60.
            null -> selectedIndex / combinedWindowSize * combinedWindowSize
            else ->
                rollingNationalDexWindowStart(
                    entryCount = entries.size,
                    selectedIndex = selectedIndex,
                    currentStart = windowStart,
                    columns = columnsPerScreen,
                    combinedCapacity = combinedWindowSize,
                )
        }
    // drop and take return shorter or empty lists near the end. For example, with 70 entries and
    // start 60, upper holds 10 entries and lower is empty.
    return DualNationalDexWindow(
        startIndex = start,
        upper = entries.drop(start).take(screenSize),
        lower = entries.drop(start + screenSize).take(screenSize),
    )
}

/**
 * Keeps the current start while the selection stays inside the window. Otherwise it moves the
 * least whole number of rows that brings the selection back in, clamped between 0 and the last
 * row-aligned start.
 */
private fun rollingNationalDexWindowStart(
    entryCount: Int,
    selectedIndex: Int,
    currentStart: Int,
    columns: Int,
    combinedCapacity: Int,
): Int {
    if (entryCount == 0) return 0
    // The last start is rounded up to a row. With 130 entries, 6 columns and capacity 60: 70
    // rounds up to 72.
    val maxStart =
        alignNationalDexRow(
            (entryCount - combinedCapacity).coerceAtLeast(0),
            columns,
            roundUp = true,
        )
    val visibleStart =
        alignNationalDexRow(
            currentStart.coerceAtLeast(0),
            columns,
            roundUp = false,
        ).coerceAtMost(maxStart)
    return when {
        // Selection above the window: start at its row. For example, start 30 and selection 20
        // give 18.
        selectedIndex < visibleStart ->
            alignNationalDexRow(selectedIndex, columns, roundUp = false)
        // Selection below the window: put its row last in the window. For example, start 0 and
        // selection 61 give 61 - 60 + 1 = 2, rounded up to 6, so the window covers 6 to 65.
        selectedIndex >= visibleStart + combinedCapacity ->
            alignNationalDexRow(
                selectedIndex - combinedCapacity + 1,
                columns,
                roundUp = true,
            )
        else -> visibleStart
    }.coerceIn(0, maxStart)
}

/**
 * Rounds value to a multiple of columns, down or up. Non-positive values give 0. For example, 13
 * with 6 columns gives 12 rounded down and 18 rounded up. columns must be positive, otherwise the
 * division throws.
 */
internal fun alignNationalDexRow(
    value: Int,
    columns: Int,
    roundUp: Boolean,
): Int {
    if (value <= 0) return 0
    // Long arithmetic keeps source + divisor - 1 from overflowing near Int.MAX_VALUE. The product
    // is clamped back into Int range.
    val source = value.toLong()
    val divisor = columns.toLong()
    val rows = if (roundUp) (source + divisor - 1) / divisor else source / divisor
    return (rows * columns).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Turns the lower list's first visible item into a window start. For example, 130 entries and item
 * 40 give 36, capped at the round-up maximum of 72.
 */
fun lowerNationalDexWindowStart(
    entryCount: Int,
    firstVisibleItemIndex: Int,
): Int {
    val maxStart =
        alignNationalDexRow(
            (entryCount - NATIONAL_DEX_ENTRIES_PER_WINDOW).coerceAtLeast(0),
            NATIONAL_DEX_COLUMNS_PER_SCREEN,
            roundUp = true,
        )
    return alignNationalDexRow(
        firstVisibleItemIndex.coerceAtLeast(0),
        NATIONAL_DEX_COLUMNS_PER_SCREEN,
        roundUp = false,
    ).coerceAtMost(maxStart)
}

internal fun selectNationalDexVariant(
    state: NationalDexUiState,
    variantId: String?,
    entries: List<NationalDexVariant>,
): NationalDexUiState {
    // Returns the state unchanged when the list is empty or the id is not in it, so callers can
    // pass ids from anywhere.
    if (entries.isEmpty()) return state
    if (entries.none { it.id == variantId }) return state
    return state.copy(
        selectedVariantId = variantId,
        dexWindowStart =
            dualNationalDexWindow(
                entries = entries,
                selectedVariantId = variantId,
                windowStart = state.dexWindowStart,
            ).startIndex,
    )
}

/**
 * Applies the search, generation, type and ownership filters together to the form-scoped catalog,
 * then sorts by displayOrder.
 */
fun visibleNationalDexEntries(state: NationalDexUiState): List<NationalDexVariant> {
    // One leading '#' is removed, so "#025" becomes "025". That matches number 25, padded to
    // "0025", and also 125, 250 and any name containing "025".
    val query =
        state.search
            .trim()
            .lowercase()
            .removePrefix("#")
    // Ownership is judged with the effective appearance, so it counts all copies until ownership
    // metadata is ready.
    val appearance = effectiveNationalDexAppearance(state)
    return nationalDexScope(state.catalog?.variants.orEmpty(), state.showForms)
        .filter { variant ->
            val number =
                variant.species.nationalDexNumber
                    .toString()
                    .padStart(4, '0')
            val searchable =
                query.isEmpty() ||
                    variant.displayName.lowercase().contains(query) ||
                    number.contains(query)
            val generation = state.generation == null || variant.species.generation == state.generation
            val type = state.type == null || state.type in variant.types
            val ownership =
                when (state.ownership) {
                    DexOwnershipFilter.ALL -> true
                    DexOwnershipFilter.OWNED -> variant.isOwnedForAppearance(appearance)
                    DexOwnershipFilter.MISSING -> !variant.isOwnedForAppearance(appearance)
                }
            searchable && generation && type && ownership
        }.sortedBy { it.displayOrder }
}

/**
 * With forms shown, the list is returned as is. Otherwise variants are grouped by species id and
 * each group collapses into one entry built from its base variant.
 */
fun nationalDexScope(
    entries: List<NationalDexVariant>,
    showForms: Boolean,
): List<NationalDexVariant> {
    if (showForms) return entries
    return entries.groupBy { it.species.id }
        .values
        .map { variants ->
            val base =
                variants.firstOrNull { it.formName == null && it.gender == null }
                    ?: variants.firstOrNull { it.formName == null && it.gender == "MALE" }
                    ?: variants.firstOrNull { it.formName == null }
                    ?: variants.first()
            // Counts are summed over non-temporary variants only. If that sum is 0, the base's own
            // count is kept. For example, permanent forms with 1 and 2 copies give 3. owned is
            // true if any variant is owned, temporary ones included.
            val permanentVariants = variants.filterNot { it.temporary }
            base.copy(
                owned = variants.any { it.owned },
                ownedCount = permanentVariants.sumOf { it.ownedCount }
                    .takeIf { it > 0 } ?: base.ownedCount,
                shinyCount = permanentVariants.sumOf { it.shinyCount }
                    .takeIf { it > 0 } ?: base.shinyCount,
                lastConfirmedAt = variants.mapNotNull { it.lastConfirmedAt }.maxOrNull(),
            )
        }
        .sortedBy { it.displayOrder }
}

/**
 * Falls back to ALL whenever there is no catalog or it lacks ownership metadata, whatever
 * appearance is stored.
 */
fun effectiveNationalDexAppearance(state: NationalDexUiState): DexAppearanceMode =
    if (state.catalog?.ownershipMetadataReady == true) {
        state.appearance
    } else {
        DexAppearanceMode.ALL
    }

fun NationalDexVariant.ownedCountForAppearance(appearance: DexAppearanceMode): Int =
    when (appearance) {
        DexAppearanceMode.ALL -> ownedCount
        // Normal copies are all copies minus shiny ones, floored at 0. For example, 3 owned with 1
        // shiny gives 2, and 1 owned with 2 shiny gives 0.
        DexAppearanceMode.NORMAL -> (ownedCount - shinyCount).coerceAtLeast(0)
        DexAppearanceMode.SHINY -> shinyCount
    }

/**
 * OWNED and MISSING filtering in visibleNationalDexEntries depends on this being strictly greater
 * than 0.
 */
fun NationalDexVariant.isOwnedForAppearance(appearance: DexAppearanceMode): Boolean =
    ownedCountForAppearance(appearance) > 0

private const val SHOW_FORMS_KEY = "national-dex-show-forms"

private const val APPEARANCE_KEY = "national-dex-appearance"
