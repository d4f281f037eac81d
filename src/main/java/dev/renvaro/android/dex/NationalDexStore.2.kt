package dev.renvaro.android.dex

import dev.renvaro.android.network.NationalDexVariant

const val NATIONAL_DEX_COLUMNS_PER_SCREEN = 6

const val NATIONAL_DEX_ROWS_PER_SCREEN = 5

/**
 * Equals columns times rows. dualNationalDexWindow derives its size from its arguments instead.
 */
const val NATIONAL_DEX_ENTRIES_PER_SCREEN = 30

const val NATIONAL_DEX_ENTRIES_PER_WINDOW = NATIONAL_DEX_ENTRIES_PER_SCREEN * 2

fun dualNationalDexWindow(
    entries: List<NationalDexVariant>,
    selectedVariantId: String?,
    columnsPerScreen: Int = NATIONAL_DEX_COLUMNS_PER_SCREEN,
    rowsPerScreen: Int = NATIONAL_DEX_ROWS_PER_SCREEN,
    windowStart: Int? = null,
): DualNationalDexWindow {
    require(columnsPerScreen > 0) { "Columns per screen must be positive." }
    require(rowsPerScreen > 0) { "Rows per screen must be positive." }
    // multiplyExact throws ArithmeticException on overflow instead of wrapping.
    val screenSize = Math.multiplyExact(columnsPerScreen, rowsPerScreen)
    val combinedWindowSize = Math.multiplyExact(screenSize, 2)
    // indexOfFirst gives -1 when no entry matches, including a null id, so the window falls back
    // to the first entry.
    val selectedIndex = entries.indexOfFirst { it.id == selectedVariantId }
        .coerceAtLeast(0)
    val start =
        when (windowStart) {
            // With no saved start, the window pages in whole combined windows. For example, a
            // screen of 30 and selected 75 give 60.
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
    return DualNationalDexWindow(
        startIndex = start,
        upper = entries.drop(start).take(screenSize),
        lower = entries.drop(start + screenSize).take(screenSize),
    )
}

private fun rollingNationalDexWindowStart(
    entryCount: Int,
    selectedIndex: Int,
    currentStart: Int,
    columns: Int,
    combinedCapacity: Int,
): Int {
    if (entryCount == 0) return 0
    // Rounded up to a whole row so the last window stays row-aligned. For example, 100 entries,
    // capacity 60 and 6 columns give 40, then 42.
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
        // The window scrolls by rows only when the selection leaves it. A selection above it
        // becomes the top row, and one below it lands in the bottom row. For example, start 0,
        // capacity 60 and selected 65 give 6.
        selectedIndex < visibleStart ->
            alignNationalDexRow(selectedIndex, columns, roundUp = false)
        selectedIndex >= visibleStart + combinedCapacity ->
            alignNationalDexRow(
                selectedIndex - combinedCapacity + 1,
                columns,
                roundUp = true,
            )
        else -> visibleStart
    }.coerceIn(0, maxStart)
}

internal fun alignNationalDexRow(
    value: Int,
    columns: Int,
    roundUp: Boolean,
): Int {
    if (value <= 0) return 0
    // The math is done in Long so that value + columns - 1 cannot overflow. The result is capped
    // at Int.MAX_VALUE.
    val source = value.toLong()
    val divisor = columns.toLong()
    val rows = if (roundUp) (source + divisor - 1) / divisor else source / divisor
    return (rows * columns).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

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
    if (entries.isEmpty()) return state
    // An unknown or null id leaves the state, including the window start, unchanged.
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

fun visibleNationalDexEntries(state: NationalDexUiState): List<NationalDexVariant> {
    // A leading "#" is dropped so "#25" matches the zero-padded number "0025" by substring.
    val query =
        state.search
            .trim()
            .lowercase()
            .removePrefix("#")
    // Counts are treated as ALL until the catalog reports ownership metadata ready.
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
            // Temporary variants still set owned but are left out of the summed counts. A zero sum
            // keeps the base's own count.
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

fun effectiveNationalDexAppearance(state: NationalDexUiState): DexAppearanceMode =
    if (state.catalog?.ownershipMetadataReady == true) {
        state.appearance
    } else {
        DexAppearanceMode.ALL
    }

fun NationalDexVariant.ownedCountForAppearance(appearance: DexAppearanceMode): Int =
    when (appearance) {
        DexAppearanceMode.ALL -> ownedCount
        // Floored at zero in case shinyCount exceeds ownedCount.
        DexAppearanceMode.NORMAL -> (ownedCount - shinyCount).coerceAtLeast(0)
        DexAppearanceMode.SHINY -> shinyCount
    }

fun NationalDexVariant.isOwnedForAppearance(appearance: DexAppearanceMode): Boolean =
    ownedCountForAppearance(appearance) > 0

private const val SHOW_FORMS_KEY = "national-dex-show-forms"

private const val APPEARANCE_KEY = "national-dex-appearance"
