package dev.renvaro.android.workspace

import android.content.SharedPreferences
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.network.PcReleaseSource
import dev.renvaro.android.network.PcStorageKind
import dev.renvaro.android.network.PcVaultBox
import dev.renvaro.android.network.PcVaultEntry
import dev.renvaro.android.network.PcVaultState
import java.text.Normalizer

const val CLOUD_PAGE_SIZE = 30
private const val MAX_BULK_SELECTION = 60

val PcPokemon.displayName: String
    get() = nickname.takeIf { it.isNotBlank() && it != speciesName } ?: speciesName

private const val PRIMARY_PANE_KEY = "workspace-primary-pane"
private const val SELECTED_CLOUD_BOX_KEY = "workspace-selected-cloud-box-id"

fun workspaceLayout(
    @Suppress("UNUSED_PARAMETER") widthDp: Int,
    @Suppress("UNUSED_PARAMETER") heightDp: Int,
    presentationActive: Boolean,
): WorkspaceLayout =
    if (presentationActive) WorkspaceLayout.PRESENTATION else WorkspaceLayout.SINGLE_PANE

fun WorkspaceUiState.focusedSelection(
    pane: WorkspacePane = cursor.pane,
): PokemonSelection? = when (pane) {
    WorkspacePane.CLOUD -> (workspace?.vault.orEmpty()
        .firstOrNull { entry ->
            selectedVaultBox != null && entry.boxId == selectedVaultBox?.id && entry.slot == cursor.cloudSlot
        }
        ?: if (orderedVaultBoxes.isEmpty()) {
            workspace?.vault.orEmpty()
                .drop(cursor.cloudPage * CLOUD_PAGE_SIZE)
                .getOrNull(cursor.cloudSlot)
        } else {
            null
        })?.let(PokemonSelection::Cloud)
    WorkspacePane.GAME -> {
        val game = selectedGame ?: return null
        val pokemon = game.pokemon.firstOrNull {
            (it.storageKind == null || it.storageKind == PcStorageKind.BOX) &&
                it.box == selectedBox && it.slot == cursor.gameSlot
        } ?: return null
        // Any exception while building the selection, such as from game.slot, is treated as no
        // selection.
        runCatching {
            PokemonSelection.Game(
                gameId = game.id,
                gameName = game.displayName,
                source = game.slot(selectedBox, cursor.gameSlot),
                blockedReason = game.blockedSlots
                    .firstOrNull { it.box == selectedBox && it.slot == cursor.gameSlot }
                    ?.reason,
                pokemon = pokemon,
            )
        }.getOrNull()
    }
}

fun WorkspaceUiState.actionOptions(
    source: PokemonSelection,
): List<PokemonActionOption> {
    val cloud = source as? PokemonSelection.Cloud
    val game = source as? PokemonSelection.Game
    val moveEnabled = when {
        cloud != null -> !cloud.entry.recoveryRequired &&
            cloud.entry.state != PcVaultState.PENDING_WITHDRAWAL &&
            !source.pokemon.isEgg
        game != null -> game.blockedReason == null && !source.pokemon.isEgg
        else -> false
    }
    val moveReason = when {
        // Eggs are checked first, so their message wins over recovery or withdrawal reasons.
        source.pokemon.isEgg -> "Eggs cannot leave their current save."
        cloud?.entry?.recoveryRequired == true -> cloud.entry.recoveryMessage
        cloud?.entry?.state == PcVaultState.PENDING_WITHDRAWAL ->
            "This Pokémon is already staged to leave Cloud PC."
        game != null -> game.blockedReason
        else -> null
    }
    val relearnEnabled = game != null && game.blockedReason == null &&
        !game.pokemon.isEgg && game.pokemon.legal
    val relearnReason = when {
        game == null -> "Move this Pokémon into a game before using the Move Relearner."
        game.pokemon.isEgg -> "Eggs cannot use the Move Relearner."
        !game.pokemon.legal -> "Invalid Pokémon cannot use the Move Relearner."
        else -> game.blockedReason
    }
    val evolution = source.pokemon.tradeEvolutions.firstOrNull { it.eligible }
    val evolutionEnabled = game != null && game.blockedReason == null &&
        !game.pokemon.isEgg && game.pokemon.legal && evolution != null
    val evolutionReason = when {
        game == null -> "Move this Pokémon into a game before evolving it."
        game.pokemon.isEgg -> "Eggs cannot evolve here."
        !game.pokemon.legal -> "Invalid Pokémon cannot be evolved."
        evolution == null -> game.pokemon.tradeEvolutions.firstOrNull()?.reason
            ?: "No supported trade evolution is currently available."
        else -> game.blockedReason
    }
    val releaseEnabled = when (source) {
        is PokemonSelection.Game -> source.blockedReason == null && !source.pokemon.isEgg
        is PokemonSelection.Cloud -> when {
            source.pokemon.isEgg -> false
            source.entry.recoveryRequired ||
                source.entry.state == PcVaultState.PENDING_WITHDRAWAL -> false
            else -> workspace?.games.orEmpty().isNotEmpty()
        }
    }
    val releaseReason = when {
        source.pokemon.isEgg -> "Eggs cannot be released from this menu."
        source is PokemonSelection.Cloud && source.entry.recoveryRequired ->
            source.entry.recoveryMessage
        source is PokemonSelection.Cloud &&
            source.entry.state == PcVaultState.PENDING_WITHDRAWAL ->
            "This Pokémon is already staged to leave Cloud PC."
        source is PokemonSelection.Cloud &&
            workspace?.games.orEmpty().isEmpty() ->
            "Enable and sync at least one game before releasing a Cloud PC Pokémon."
        source is PokemonSelection.Game -> source.blockedReason
        else -> null
    }
    return listOf(
        PokemonActionOption(PokemonAction.MOVE, "Move Pokémon", moveEnabled, moveReason),
        PokemonActionOption(
            PokemonAction.RELEARN,
            "Remember moves",
            relearnEnabled,
            relearnReason,
        ),
        PokemonActionOption(
            PokemonAction.EVOLVE,
            evolution?.let { "Evolve into ${it.name}" } ?: "Evolve Pokémon",
            evolutionEnabled,
            evolutionReason,
        ),
        PokemonActionOption(PokemonAction.RELEASE, "Release Pokémon", releaseEnabled, releaseReason),
        PokemonActionOption(PokemonAction.CLOSE, "Close", true, null),
    )
}

fun WorkspaceUiState.bulkSelections(): List<PokemonSelection> {
    val selectionState = bulkSelection ?: return emptyList()
    // The key includes the box, legacy page or game snapshot, so a selection made before switching
    // box or resyncing is dropped.
    if (selectionState.storageKey != bulkStorageKey(selectionState.pane)) return emptyList()
    val anchor = selectionState.anchorSlot ?: return emptyList()
    val extent = selectionState.extentSlot ?: anchor
    val grid = controllerGrid(selectionState.pane) ?: return emptyList()
    return rectangularSlotRange(anchor, extent, grid.columns, grid.itemCount)
        .mapNotNull { slot -> selectionAt(selectionState.pane, slot) }
        .filter { selection -> bulkUnavailableReason(selection) == null }
        .take(MAX_BULK_SELECTION)
}

fun WorkspaceUiState.bulkSelectionKeys(): Set<String> =
    bulkSelections().mapTo(linkedSetOf(), PokemonSelection::key)

fun WorkspaceUiState.bulkActionOptions(): List<BulkActionOption> {
    val selections = bulkSelections()
    val singleCloudSelection = selections.singleOrNull() as? PokemonSelection.Cloud
    val games = selections.filterIsInstance<PokemonSelection.Game>()
    // The move is allowed either for one Cloud PC entry, or for a selection made entirely of
    // legal, unblocked, non-egg game Pokémon with no Cloud PC entries mixed in.
    val moveToCloudEnabled = (singleCloudSelection != null &&
        !singleCloudSelection.entry.recoveryRequired &&
        !singleCloudSelection.pokemon.isEgg) ||
        (games.size == selections.size && selections.isNotEmpty() &&
            games.all { selection ->
                selection.blockedReason == null &&
                    !selection.pokemon.isEgg &&
                    selection.pokemon.legal
            })
    val moveToCloudFailure = when {
        selections.isEmpty() -> "Select at least one Pokémon."
        selections.all { it is PokemonSelection.Cloud } ->
            "Cloud PC groups need individual destination slots; select one Pokémon to move it."
        games.any { it.pokemon.isEgg } -> "Eggs cannot move into Cloud PC."
        games.any { !it.pokemon.legal } -> "Invalid Pokémon cannot move into Cloud PC."
        // When eggs and legality pass, the first blocked reason among the games is reported.
        games.any { it.blockedReason != null } -> games.firstNotNullOfOrNull(PokemonSelection.Game::blockedReason)
        else -> "Bulk moving is available for Pokémon from one game box."
    }
    return listOf(
        BulkActionOption(
            BulkPokemonAction.MOVE_TO_CLOUD,
            if (singleCloudSelection != null) "Move Pokémon" else "Move to Cloud PC",
            moveToCloudEnabled,
            moveToCloudFailure,
        ),
        BulkActionOption(
            BulkPokemonAction.RELEASE,
            if (selections.size == 1) "Release Pokémon" else "Release ${selections.size} Pokémon",
            selections.isNotEmpty(),
            selections.takeIf { it.isEmpty() }?.let { "Select at least one Pokémon." },
        ),
        BulkActionOption(BulkPokemonAction.DONE, "Done selecting", true, null),
    )
}

internal fun WorkspacePane.opposite(): WorkspacePane =
    if (this == WorkspacePane.CLOUD) WorkspacePane.GAME else WorkspacePane.CLOUD

internal fun WorkspaceUiState.selectionAt(
    pane: WorkspacePane,
    slot: Int,
): PokemonSelection? = when (pane) {
    WorkspacePane.CLOUD -> (workspace?.vault.orEmpty()
        .firstOrNull { selectedVaultBox != null && it.boxId == selectedVaultBox?.id && it.slot == slot }
        ?: workspace?.vault.orEmpty().drop(cursor.cloudPage * CLOUD_PAGE_SIZE).getOrNull(slot))
        ?.let(PokemonSelection::Cloud)
    WorkspacePane.GAME -> {
        val game = selectedGame ?: return null
        val pokemon = game.pokemon.firstOrNull {
            (it.storageKind == null || it.storageKind == PcStorageKind.BOX) &&
                it.box == selectedBox && it.slot == slot
        } ?: return null
        runCatching {
            PokemonSelection.Game(
                gameId = game.id,
                gameName = game.displayName,
                source = game.slot(selectedBox, slot),
                blockedReason = game.blockedSlots
                    .firstOrNull { it.box == selectedBox && it.slot == slot }
                    ?.reason,
                pokemon = pokemon,
            )
        }.getOrNull()
    }
}

internal fun WorkspaceUiState.selectionSlot(selection: PokemonSelection): Int? = when (selection) {
    is PokemonSelection.Cloud -> cloudCursorLocation(selection.entry)?.cursor?.cloudSlot
    is PokemonSelection.Game -> selection.source.slot
}

internal fun WorkspaceUiState.bulkUnavailableReason(selection: PokemonSelection): String? = when (selection) {
    is PokemonSelection.Game -> selection.blockedReason
    is PokemonSelection.Cloud -> when {
        selection.entry.recoveryRequired -> selection.entry.recoveryMessage
            ?: "This Cloud PC Pokémon requires recovery before it can be changed."
        selection.entry.state == PcVaultState.PENDING_WITHDRAWAL ->
            "This Pokémon is already staged to leave Cloud PC."
        workspace?.games.orEmpty().isEmpty() ->
            "Enable and sync at least one game before releasing Cloud PC Pokémon."
        else -> null
    }
}

internal fun WorkspaceUiState.bulkStorageKey(pane: WorkspacePane): String? = when (pane) {
    WorkspacePane.CLOUD -> selectedVaultBox?.let { "cloud:${it.id}" }
        ?: workspace?.let { "cloud:legacy:${cursor.cloudPage}" }
    WorkspacePane.GAME -> selectedGame
        ?.takeIf { it.ready }
        ?.let { game -> "game:${game.id}:$selectedBox:${game.snapshotHash}" }
}

internal fun WorkspaceUiState.legacyCloudPageCount(): Int =
    ((workspace?.vault?.size ?: 0).coerceAtLeast(1) + CLOUD_PAGE_SIZE - 1) / CLOUD_PAGE_SIZE

internal fun WorkspaceUiState.cloudCursorLocation(entry: PcVaultEntry): CloudCursorLocation? {
    val boxes = orderedVaultBoxes
    if (boxes.isNotEmpty()) {
        val boxId = entry.boxId ?: return null
        val slot = entry.slot ?: return null
        val boxIndex = boxes.indexOfFirst { it.id == boxId }
        val box = boxes.getOrNull(boxIndex) ?: return null
        // With vault boxes, the page is the box's index and the slot must fit that box. Entries
        // missing a box, a slot or a known box give null.
        if (slot !in 0 until box.slotsPerBox) return null
        return CloudCursorLocation(
            savedBoxId = boxId,
            cursor = cursor.copy(
                pane = WorkspacePane.CLOUD,
                cloudPage = boxIndex,
                cloudSlot = slot,
            ),
        )
    }
    val storedEntries = workspace?.vault ?: return null
    val globalIndex = storedEntries.indexOfFirst { it.id == entry.id }
    if (globalIndex < 0) return null
    return CloudCursorLocation(
        savedBoxId = null,
        cursor = cursor.copy(
            pane = WorkspacePane.CLOUD,
            cloudPage = globalIndex / CLOUD_PAGE_SIZE,
            cloudSlot = globalIndex % CLOUD_PAGE_SIZE,
        ),
    )
}

internal fun PokemonSelection.releaseSource(): PcReleaseSource = when (this) {
    is PokemonSelection.Game -> PcReleaseSource.Game(source)
    is PokemonSelection.Cloud -> PcReleaseSource.Vault(entry.id)
}

/**
 * Builds the row-major list of slots inside the rectangle spanned by anchor and extent, both first
 * clamped into the grid. For example, 6 columns, anchor 2 and extent 9 give rows 0..1 and columns
 * 2..3, so [2, 3, 8, 9].
 */
fun rectangularSlotRange(
    anchor: Int,
    extent: Int,
    columns: Int,
    itemCount: Int,
): List<Int> {
    if (columns <= 0 || itemCount <= 0) return emptyList()
    val lastIndex = itemCount - 1
    val clampedAnchor = anchor.coerceIn(0, lastIndex)
    val clampedExtent = extent.coerceIn(0, lastIndex)
    val anchorRow = clampedAnchor / columns
    val extentRow = clampedExtent / columns
    val anchorColumn = clampedAnchor % columns
    val extentColumn = clampedExtent % columns
    val firstRow = minOf(anchorRow, extentRow)
    val lastRow = maxOf(anchorRow, extentRow)
    val firstColumn = minOf(anchorColumn, extentColumn)
    val lastColumn = maxOf(anchorColumn, extentColumn)
    return buildList {
        for (row in firstRow..lastRow) {
            for (column in firstColumn..lastColumn) {
                val slot = row * columns + column
                // Drops cells past the end of a partial last row, so the result can hold fewer
                // than rows × columns slots.
                if (slot < itemCount) add(slot)
            }
        }
    }
}

internal fun nextVaultBoxName(boxes: List<PcVaultBox>): String {
    val used = boxes.mapTo(linkedSetOf(), PcVaultBox::name)
    // Starts after the current box count and skips names already used. For example, "Box 1" and
    // "Box 3" give "Box 4".
    var index = boxes.size + 1
    while ("Box $index" in used) index += 1
    return "Box $index"
}

/**
 * Applies Unicode NFC, trims and collapses whitespace runs to single spaces,
 * and requires 1..40 code points without control characters.
 */
fun normalizeVaultBoxName(value: String): String {
    val normalized = Normalizer.normalize(value, Normalizer.Form.NFC)
    val collapsed = buildString {
        var pendingSingleSpace = false
        var index = 0
        while (index < normalized.length) {
            val codePoint = normalized.codePointAt(index)
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                // Whitespace before any visible character is skipped. A pending space is written
                // only before the next visible character, so trailing whitespace is dropped as
                // well.
                if (isNotEmpty()) pendingSingleSpace = true
            } else {
                if (pendingSingleSpace) append(' ')
                appendCodePoint(codePoint)
                pendingSingleSpace = false
            }
            index += Character.charCount(codePoint)
        }
    }
    var scalarCount = 0
    var containsControl = false
    var index = 0
    while (index < collapsed.length) {
        val codePoint = collapsed.codePointAt(index)
        // Counts code points rather than UTF-16 chars, so a surrogate pair counts once. NFC above
        // also makes a composed accent count once.
        scalarCount += 1
        // Only non-whitespace control characters can still be present here, because whitespace
        // controls such as tab and newline were already collapsed into spaces.
        if (codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F) containsControl = true
        index += Character.charCount(codePoint)
    }
    // Throws IllegalArgumentException for empty, over-long or control-bearing names.
    require(scalarCount in 1..40 && !containsControl) {
        "A box name must contain between 1 and 40 visible characters."
    }
    return collapsed
}

internal fun WorkspaceUiState.presentationEdgeCursor(
    dx: Int,
    dy: Int,
): WorkspaceCursor? {
    // Only purely vertical moves can cross panes.
    if (!presentationActive || dx != 0 || dy == 0) return null
    // Secondary sits below primary: moving up from the secondary's top row enters the primary's
    // last row, and moving down from the primary's bottom row enters the secondary's first row.
    val isTopEdge = dy < 0 && cursor.pane == secondaryPane
    val isBottomEdge = dy > 0 && cursor.pane == primaryPane
    if (!isTopEdge && !isBottomEdge) return null
    val sourcePane = cursor.pane
    val sourceGrid = controllerGrid(sourcePane) ?: return null
    val sourceIndex = controllerIndex(sourcePane).coerceIn(0, sourceGrid.itemCount - 1)
    val sourceRow = sourceIndex / sourceGrid.columns
    val sourceLastRow = (sourceGrid.itemCount - 1) / sourceGrid.columns
    if ((isTopEdge && sourceRow != 0) || (isBottomEdge && sourceRow != sourceLastRow)) return null

    val targetPane = if (isTopEdge) primaryPane else secondaryPane
    val targetGrid = controllerGrid(targetPane) ?: return null
    val targetRow = if (isTopEdge) {
        (targetGrid.itemCount - 1) / targetGrid.columns
    } else {
        0
    }
    val targetColumn = mapControllerColumn(
        sourceIndex % sourceGrid.columns,
        sourceGrid.columns,
        targetGrid.columns,
    )
    // The mapped column can fall past the end of a partial last row, so it is cut back to the last
    // item.
    val targetIndex = (targetRow * targetGrid.columns + targetColumn)
        .coerceAtMost(targetGrid.itemCount - 1)
    return when (targetPane) {
        WorkspacePane.CLOUD -> cursor.copy(pane = targetPane, cloudSlot = targetIndex)
        WorkspacePane.GAME -> cursor.copy(pane = targetPane, gameSlot = targetIndex)
    }
}

internal fun WorkspaceUiState.controllerGrid(pane: WorkspacePane): ControllerGrid? = when (pane) {
    WorkspacePane.CLOUD -> ControllerGrid(
        columns = 6,
        itemCount = selectedVaultBox?.slotsPerBox ?: CLOUD_PAGE_SIZE,
    )
    WorkspacePane.GAME -> selectedGame
        ?.slotsPerBox
        ?.takeIf { it > 0 }
        ?.let { slots -> ControllerGrid(columns = if (slots <= 20) 5 else 6, itemCount = slots) }
}

internal fun WorkspaceUiState.controllerIndex(pane: WorkspacePane): Int = when (pane) {
    WorkspacePane.CLOUD -> cursor.cloudSlot
    WorkspacePane.GAME -> cursor.gameSlot
}

/** Preserves 0%, 50%, and 100% horizontal position between differently sized grids. */
fun mapControllerColumn(
    sourceColumn: Int,
    sourceColumns: Int,
    targetColumns: Int,
): Int {
    // A single-column grid has no horizontal position to keep, and this also prevents a division
    // by zero below.
    if (sourceColumns <= 1 || targetColumns <= 1) return 0
    val clampedSource = sourceColumn.coerceIn(0, sourceColumns - 1)
    val sourceMax = sourceColumns - 1
    val targetMax = targetColumns - 1
    // Adding half of sourceMax rounds to the nearest target column. For example, column 2 of 5
    // mapped onto 6 columns gives (2*5 + 2) / 4 = 3, and column 4 gives 5.
    return ((clampedSource * targetMax + sourceMax / 2) / sourceMax)
        .coerceIn(0, targetMax)
}

fun cursorIndexAfter(index: Int, dx: Int, dy: Int, columns: Int, itemCount: Int): Int {
    if (itemCount <= 0 || columns <= 0) return 0
    val clamped = index.coerceIn(0, itemCount - 1)
    val rows = (itemCount + columns - 1) / columns
    // Moves at most one step per axis whatever the size of dx or dy, and stops at the grid edge
    // instead of wrapping.
    val row = (clamped / columns + dy.coerceIn(-1, 1)).coerceIn(0, rows - 1)
    val column = (clamped % columns + dx.coerceIn(-1, 1)).coerceIn(0, columns - 1)
    // With 6 columns and 20 items, moving down from 15 lands on row 3, column 3 (21), which is cut
    // back to the last item, 19.
    return (row * columns + column).coerceAtMost(itemCount - 1)
}

/**
 * Keeps the result in 0 until divisor for negative values, so -1.floorMod(6) is 5. A zero divisor
 * throws.
 */
internal fun Int.floorMod(divisor: Int): Int = ((this % divisor) + divisor) % divisor

internal fun WorkspaceUiState.interactionsBusy(): Boolean =
    interactionBlocked || loading || refreshing || mutating || actionLoading

internal fun savedPrimaryPane(preferences: SharedPreferences): WorkspacePane =
    runCatching {
        WorkspacePane.valueOf(
            preferences.getString(PRIMARY_PANE_KEY, WorkspacePane.CLOUD.name) ?: WorkspacePane.CLOUD.name,
        )
    }.getOrDefault(WorkspacePane.CLOUD)
