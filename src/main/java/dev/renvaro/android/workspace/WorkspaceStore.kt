/*
 * Keeps the state of the My PC screen, where Pokémon move between Cloud PC vault boxes and game
 * save boxes, and turns controller, touch and dialog input into updates of one WorkspaceUiState
 * held in a StateFlow. Top-level extension functions derive read-only facts from a state: the
 * Pokémon under the cursor, the actions it allows and why others are refused, the slots of a
 * rectangular bulk selection, and the grid geometry of cursor steps, including crossing between
 * the two panes of the presentation. WorkspaceStore calls these to decide each input, and
 * moveCursor, activateFocusedSlot and controllerBack all route input to an open dialog or menu
 * before they touch the grid. Loads are ordered by loadSequence, and the loads, checks and
 * mutations launched here compare a captured sessionEpoch so that reset discards results from an
 * earlier session. Mutations set mutating before they start, clear it when they finish, and
 * refresh the workspace after a success.
 */
package dev.renvaro.android.workspace

import android.content.SharedPreferences
import dev.renvaro.android.network.PcMoveLearning
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.network.PcRepository
import dev.renvaro.android.network.PcReleaseSource
import dev.renvaro.android.network.PcStorageKind
import dev.renvaro.android.network.PcVaultBox
import dev.renvaro.android.network.PcVaultEntry
import dev.renvaro.android.network.PcVaultSlot
import dev.renvaro.android.network.PcVaultState
import dev.renvaro.android.network.PcWorkspace
import java.text.Normalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Page size used to split the vault into pages when there are no vault boxes. It is also the cloud
 * grid's item count when no vault box is selected.
 */
const val CLOUD_PAGE_SIZE = 30
/**
 * Upper bound on bulk selections. It is applied after empty and unavailable slots are filtered
 * out, so the first 60 usable slots in row-major order are kept.
 */
private const val MAX_BULK_SELECTION = 60

/**
 * A nickname is shown only when it is not blank and differs from the species name. For example, a
 * blank nickname, or a nickname equal to the species name, both show the species name.
 */
val PcPokemon.displayName: String
    get() = nickname.takeIf { it.isNotBlank() && it != speciesName } ?: speciesName

/**
 * Preference key for the pane shown on the primary display. It stores the enum name, which
 * savedPrimaryPane reads back.
 */
private const val PRIMARY_PANE_KEY = "workspace-primary-pane"
/**
 * Preference key for the chosen vault box id. It is restored in initialState and rewritten by
 * persistSelectedCloudBoxId whenever the selected box changes.
 */
private const val SELECTED_CLOUD_BOX_KEY = "workspace-selected-cloud-box-id"

/**
 * The layout depends only on presentationActive; the width and height arguments are not read.
 */
internal fun workspaceLayout(
    @Suppress("UNUSED_PARAMETER") widthDp: Int,
    @Suppress("UNUSED_PARAMETER") heightDp: Int,
    presentationActive: Boolean,
): WorkspaceLayout =
    if (presentationActive) WorkspaceLayout.PRESENTATION else WorkspaceLayout.SINGLE_PANE

/**
 * In the cloud pane, the Pokémon is the vault entry in the selected box at the cursor slot. Legacy
 * paging over the flat vault list is used only when there are no ordered vault boxes. In the game
 * pane, the Pokémon is the first BOX-storage Pokémon of the selected game at the selected box and
 * cursor slot. selectionAt repeats this lookup for an arbitrary slot.
 */
fun WorkspaceUiState.focusedSelection(
    pane: WorkspacePane = cursor.pane,
): PokemonSelection? = when (pane) {
    // Both the box id and the slot must match, and a null selectedVaultBox never matches, so a box
    // id of null on an entry cannot match by accident.
    WorkspacePane.CLOUD -> (workspace?.vault.orEmpty()
        .firstOrNull { entry ->
            selectedVaultBox != null && entry.boxId == selectedVaultBox?.id && entry.slot == cursor.cloudSlot
        }
        ?: if (orderedVaultBoxes.isEmpty()) {
            // Legacy case: page 1 with slot 4 drops the first 30 entries and takes index 4, which
            // is overall vault index 34.
            workspace?.vault.orEmpty()
                .drop(cursor.cloudPage * CLOUD_PAGE_SIZE)
                .getOrNull(cursor.cloudSlot)
        } else {
            // When boxes exist but no entry occupies the slot, the slot is empty. The code does
            // not fall back to legacy indexing in that case.
            null
        })?.let(PokemonSelection::Cloud)
    // A Pokémon whose storageKind is null counts as box storage, so Pokémon held elsewhere, such
    // as a party, are never found by box and slot.
    WorkspacePane.GAME -> {
        val game = selectedGame ?: return null
        val pokemon = game.pokemon.firstOrNull {
            (it.storageKind == null || it.storageKind == PcStorageKind.BOX) &&
                it.box == selectedBox && it.slot == cursor.gameSlot
        } ?: return null
        // game.slot may throw for an out-of-range box or slot; runCatching turns that into no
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

/**
 * Always returns five options, in the fixed order MOVE, RELEARN, EVOLVE, RELEASE, CLOSE;
 * selectActionAt and activateActionAt rely on that order by index. Each enabled flag has a reason,
 * which the menu can show when the option is refused. CLOSE is always enabled.
 */
fun WorkspaceUiState.actionOptions(
    source: PokemonSelection,
): List<PokemonActionOption> {
    val cloud = source as? PokemonSelection.Cloud
    val game = source as? PokemonSelection.Game
    // A cloud Pokémon can move unless it needs recovery, is already staged for withdrawal, or is
    // an egg. A game Pokémon can move unless its slot is blocked or it is an egg.
    val moveEnabled = when {
        cloud != null -> !cloud.entry.recoveryRequired &&
            cloud.entry.state != PcVaultState.PENDING_WITHDRAWAL &&
            !source.pokemon.isEgg
        game != null -> game.blockedReason == null && !source.pokemon.isEgg
        else -> false
    }
    // The reasons are checked in priority order, so an egg message takes precedence over a
    // recovery or staging message.
    val moveReason = when {
        source.pokemon.isEgg -> "Eggs cannot leave their current save."
        cloud?.entry?.recoveryRequired == true -> cloud.entry.recoveryMessage
        cloud?.entry?.state == PcVaultState.PENDING_WITHDRAWAL ->
            "This Pokémon is already staged to leave Cloud PC."
        game != null -> game.blockedReason
        else -> null
    }
    // Relearning and evolving need a Pokémon already in a game, in an unblocked slot, that is not
    // an egg and is legal.
    val relearnEnabled = game != null && game.blockedReason == null &&
        !game.pokemon.isEgg && game.pokemon.legal
    val relearnReason = when {
        game == null -> "Move this Pokémon into a game before using the Move Relearner."
        game.pokemon.isEgg -> "Eggs cannot use the Move Relearner."
        !game.pokemon.legal -> "Invalid Pokémon cannot use the Move Relearner."
        else -> game.blockedReason
    }
    // Only the first eligible trade evolution is used; its name becomes the menu label, for
    // example "Evolve into" followed by that name.
    val evolution = source.pokemon.tradeEvolutions.firstOrNull { it.eligible }
    val evolutionEnabled = game != null && game.blockedReason == null &&
        !game.pokemon.isEgg && game.pokemon.legal && evolution != null
    val evolutionReason = when {
        game == null -> "Move this Pokémon into a game before evolving it."
        game.pokemon.isEgg -> "Eggs cannot evolve here."
        !game.pokemon.legal -> "Invalid Pokémon cannot be evolved."
        // When no evolution is eligible, the reason of the first listed evolution is shown, or a
        // generic text when the list is empty.
        evolution == null -> game.pokemon.tradeEvolutions.firstOrNull()?.reason
            ?: "No supported trade evolution is currently available."
        else -> game.blockedReason
    }
    // Releasing a cloud Pokémon also requires the workspace to contain at least one game.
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

/**
 * The selection is used only while its storageKey still matches the current box, page or game
 * snapshot, and only once an anchor exists; a missing extent means a one-slot rectangle. For
 * example, with 6 columns, anchor 1 and extent 8 give rows 0 to 1 and columns 1 to 2, so slots 1,
 * 2, 7 and 8. Empty slots are then dropped, along with slots that bulkUnavailableReason rejects.
 */
fun WorkspaceUiState.bulkSelections(): List<PokemonSelection> {
    val selectionState = bulkSelection ?: return emptyList()
    if (selectionState.storageKey != bulkStorageKey(selectionState.pane)) return emptyList()
    val anchor = selectionState.anchorSlot ?: return emptyList()
    val extent = selectionState.extentSlot ?: anchor
    val grid = controllerGrid(selectionState.pane) ?: return emptyList()
    return rectangularSlotRange(anchor, extent, grid.columns, grid.itemCount)
        .mapNotNull { slot -> selectionAt(selectionState.pane, slot) }
        .filter { selection -> bulkUnavailableReason(selection) == null }
        .take(MAX_BULK_SELECTION)
}

/**
 * A linked set keeps the row-major order of bulkSelections while removing duplicate keys.
 */
fun WorkspaceUiState.bulkSelectionKeys(): Set<String> =
    bulkSelections().mapTo(linkedSetOf(), PokemonSelection::key)

/**
 * Returns MOVE_TO_CLOUD, RELEASE and DONE, in that order, for the current bulk selections.
 */
fun WorkspaceUiState.bulkActionOptions(): List<BulkActionOption> {
    val selections = bulkSelections()
    val singleCloudSelection = selections.singleOrNull() as? PokemonSelection.Cloud
    val games = selections.filterIsInstance<PokemonSelection.Game>()
    // Moving is allowed for exactly one cloud Pokémon, which is then carried to one slot. It is
    // also allowed when every selection comes from a game and each is unblocked, legal and not an
    // egg. A mix of cloud and game selections is never enabled.
    val moveToCloudEnabled = (singleCloudSelection != null &&
        !singleCloudSelection.entry.recoveryRequired &&
        !singleCloudSelection.pokemon.isEgg) ||
        (games.size == selections.size && selections.isNotEmpty() &&
            games.all { selection ->
                selection.blockedReason == null &&
                    !selection.pokemon.isEgg &&
                    selection.pokemon.legal
            })
    // This reason is computed separately from moveToCloudEnabled; the checks run in order, with an
    // empty selection first and blocked slots last.
    val moveToCloudFailure = when {
        selections.isEmpty() -> "Select at least one Pokémon."
        selections.all { it is PokemonSelection.Cloud } ->
            "Cloud PC groups need individual destination slots; select one Pokémon to move it."
        games.any { it.pokemon.isEgg } -> "Eggs cannot move into Cloud PC."
        games.any { !it.pokemon.legal } -> "Invalid Pokémon cannot move into Cloud PC."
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

/**
 * Same lookup as focusedSelection, but for any slot of the given pane. In legacy cloud paging the
 * page still comes from the cursor.
 */
internal fun WorkspaceUiState.selectionAt(
    pane: WorkspacePane,
    slot: Int,
): PokemonSelection? = when (pane) {
    WorkspacePane.CLOUD -> (workspace?.vault.orEmpty()
        .firstOrNull { selectedVaultBox != null && it.boxId == selectedVaultBox?.id && it.slot == slot }
        ?: workspace?.vault.orEmpty().takeIf { orderedVaultBoxes.isEmpty() }?.drop(cursor.cloudPage * CLOUD_PAGE_SIZE)?.getOrNull(slot))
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

/**
 * A cloud slot is derived from where cloudCursorLocation would place the entry, so an entry
 * outside its box range or missing from the vault gives null.
 */
internal fun WorkspaceUiState.selectionSlot(selection: PokemonSelection): Int? = when (selection) {
    is PokemonSelection.Cloud -> cloudCursorLocation(selection.entry)?.cursor?.cloudSlot
    is PokemonSelection.Game -> selection.source.slot
}

/**
 * A game selection is unavailable only when its slot is blocked. For a cloud selection, recovery
 * is checked first, then staged withdrawal, then whether any game exists.
 */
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

/**
 * Identifies what a bulk selection refers to. A game key includes the snapshot hash, so a new save
 * snapshot invalidates an old selection. A game that is not ready gives null, which prevents a
 * game selection from starting. The legacy cloud key includes the page.
 */
internal fun WorkspaceUiState.bulkStorageKey(pane: WorkspacePane): String? = when (pane) {
    WorkspacePane.CLOUD -> selectedVaultBox?.let { "cloud:${it.id}" }
        ?: workspace?.let { "cloud:legacy:${cursor.cloudPage}" }
    WorkspacePane.GAME -> selectedGame
        ?.takeIf { it.ready }
        ?.let { game -> "game:${game.id}:$selectedBox:${game.snapshotHash}" }
}

/**
 * Ceiling division with at least one page. For example, 0 entries give 1 page, 30 give 1 and 31
 * give 2.
 */
internal fun WorkspaceUiState.legacyCloudPageCount(): Int =
    ((workspace?.vault?.size ?: 0).coerceAtLeast(1) + CLOUD_PAGE_SIZE - 1) / CLOUD_PAGE_SIZE

/**
 * With boxes, the entry needs a box id, a slot and a matching box, and the slot must lie within
 * that box's slotsPerBox; the page is the box's index in the ordered list. Without boxes, the
 * position comes from the entry's overall vault index; for example, index 65 gives page 2, slot 5.
 */
internal fun WorkspaceUiState.cloudCursorLocation(entry: PcVaultEntry): CloudCursorLocation? {
    val boxes = orderedVaultBoxes
    if (boxes.isNotEmpty()) {
        val boxId = entry.boxId ?: return null
        val slot = entry.slot ?: return null
        val boxIndex = boxes.indexOfFirst { it.id == boxId }
        val box = boxes.getOrNull(boxIndex) ?: return null
        if (slot !in 0 until box.slotsPerBox) return null
        return CloudCursorLocation(
            boxId = boxId,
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
        boxId = null,
        cursor = cursor.copy(
            pane = WorkspacePane.CLOUD,
            cloudPage = globalIndex / CLOUD_PAGE_SIZE,
            cloudSlot = globalIndex % CLOUD_PAGE_SIZE,
        ),
    )
}

/**
 * A game Pokémon is released by its save slot, and a cloud Pokémon by its vault entry id.
 */
internal fun PokemonSelection.releaseSource(): PcReleaseSource = when (this) {
    is PokemonSelection.Game -> PcReleaseSource.Game(source)
    is PokemonSelection.Cloud -> PcReleaseSource.Vault(entry.id)
}

/**
 * Returns, in row-major order, the slots of the rectangle spanned by two clamped corners. Cells of
 * a short last row that lie past itemCount are skipped. Example with 6 columns and 20 items:
 * anchor 16 is row 2, column 4, and extent 19 is row 3, column 1. Rows 2 to 3 and columns 1 to 4
 * give 13, 14, 15, 16 and 19, because 20 to 22 do not exist.
 */
fun rectangularSlotRange(
    anchor: Int,
    extent: Int,
    columns: Int,
    itemCount: Int,
): List<Int> {
    // Without columns or items there is no grid, which also avoids a division by zero below.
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
                if (slot < itemCount) add(slot)
            }
        }
    }
}

/**
 * Counting starts at the number of boxes plus one and skips names already in use. For example,
 * boxes named "Box 1" and "Box 3" start at 3, which is taken, so the result is "Box 4".
 */
internal fun nextVaultBoxName(boxes: List<PcVaultBox>): String {
    val used = boxes.mapTo(linkedSetOf(), PcVaultBox::name)
    var index = boxes.size + 1
    while ("Box $index" in used) index += 1
    return "Box $index"
}

/**
 * Applies Unicode NFC, trims and collapses whitespace runs to single spaces,
 * and requires 1..40 code points without control characters.
 */
fun normalizeVaultBoxName(value: String): String {
    // Precomposed NFC form keeps a letter and its combining accent as one code point, so
    // equal-looking names count the same length.
    val normalized = Normalizer.normalize(value, Normalizer.Form.NFC)
    val collapsed = buildString {
        var pendingSingleSpace = false
        var index = 0
        while (index < normalized.length) {
            val codePoint = normalized.codePointAt(index)
            // isSpaceChar also catches Unicode space separators such as the no-break space, which
            // isWhitespace excludes.
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                // Leading whitespace is dropped because nothing has been appended yet. A space is
                // only written before the next visible code point, so trailing whitespace never
                // appears either.
                if (isNotEmpty()) pendingSingleSpace = true
            } else {
                if (pendingSingleSpace) append(' ')
                appendCodePoint(codePoint)
                pendingSingleSpace = false
            }
            // Advancing by charCount keeps a surrogate pair together as one code point.
            index += Character.charCount(codePoint)
        }
    }
    var scalarCount = 0
    var containsControl = false
    var index = 0
    while (index < collapsed.length) {
        val codePoint = collapsed.codePointAt(index)
        // Length is counted in code points, not UTF-16 chars, so a supplementary character counts
        // as 1 toward the limit of 40.
        scalarCount += 1
        // These ranges are the C0 controls, DEL and the C1 controls.
        if (codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F) containsControl = true
        index += Character.charCount(codePoint)
    }
    // require throws IllegalArgumentException with this message; submitVaultBoxName catches it and
    // shows it as the error.
    require(scalarCount in 1..40 && !containsControl) {
        "A box name must contain between 1 and 40 visible characters."
    }
    return collapsed
}

/**
 * Crossing applies only in the presentation, on a purely vertical step. Moving up from the top row
 * of the secondary pane lands on the last row of the primary pane. Moving down from the last row
 * of the primary pane lands on the first row of the secondary pane. Any other step returns null,
 * so moveCursor steps inside the grid instead.
 */
internal fun WorkspaceUiState.presentationEdgeCursor(
    dx: Int,
    dy: Int,
): WorkspaceCursor? {
    if (!presentationActive || dx != 0 || dy == 0) return null
    val isTopEdge = dy < 0 && cursor.pane == secondaryPane
    val isBottomEdge = dy > 0 && cursor.pane == primaryPane
    if (!isTopEdge && !isBottomEdge) return null
    val sourcePane = cursor.pane
    val sourceGrid = controllerGrid(sourcePane) ?: return null
    // The index is clamped into the grid first, so a slot left over from a larger box still yields
    // a valid row.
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
    // Example: a cloud cursor at slot 27 of a 6-column, 30-slot grid is in the last row, column 3.
    // Moving down into a 20-slot game grid with 5 columns maps column 3 to 2 and lands on slot 2.
    val targetColumn = mapControllerColumn(
        sourceIndex % sourceGrid.columns,
        sourceGrid.columns,
        targetGrid.columns,
    )
    // The target's last row may be short, so the index is clamped to the last item.
    val targetIndex = (targetRow * targetGrid.columns + targetColumn)
        .coerceAtMost(targetGrid.itemCount - 1)
    return when (targetPane) {
        WorkspacePane.CLOUD -> cursor.copy(pane = targetPane, cloudSlot = targetIndex)
        WorkspacePane.GAME -> cursor.copy(pane = targetPane, gameSlot = targetIndex)
    }
}

/**
 * The cloud grid always has 6 columns, sized by the selected box or by the legacy page size. A
 * game grid has 5 columns for up to 20 slots and 6 above that. A missing game, or one with no
 * slots, gives no grid.
 */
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
    if (sourceColumns <= 1 || targetColumns <= 1) return 0
    val clampedSource = sourceColumn.coerceIn(0, sourceColumns - 1)
    val sourceMax = sourceColumns - 1
    val targetMax = targetColumns - 1
    // Rounds to the nearest target column. From 6 columns to 5: column 5 gives (20 + 2) / 5 = 4,
    // column 2 gives (8 + 2) / 5 = 2, and column 0 gives 0.
    return ((clampedSource * targetMax + sourceMax / 2) / sourceMax)
        .coerceIn(0, targetMax)
}

/**
 * Moves at most one row and one column, clamping at the edges instead of wrapping. Example with 6
 * columns and 20 items: index 14 moving down reaches row 3, column 2, which is 20, and clamps to
 * 19.
 */
fun cursorIndexAfter(index: Int, dx: Int, dy: Int, columns: Int, itemCount: Int): Int {
    if (itemCount <= 0 || columns <= 0) return 0
    val clamped = index.coerceIn(0, itemCount - 1)
    val rows = (itemCount + columns - 1) / columns
    val row = (clamped / columns + dy.coerceIn(-1, 1)).coerceIn(0, rows - 1)
    val column = (clamped % columns + dx.coerceIn(-1, 1)).coerceIn(0, columns - 1)
    return (row * columns + column).coerceAtMost(itemCount - 1)
}

/**
 * Keeps the result in 0 until divisor for negative values; for example, -1 floorMod 5 is 4. Every
 * caller here passes a positive divisor.
 */
internal fun Int.floorMod(divisor: Int): Int = ((this % divisor) + divisor) % divisor

/**
 * Grid input, the action menu and drops are ignored while any of these flags is set.
 */
internal fun WorkspaceUiState.interactionsBusy(): Boolean =
    interactionBlocked || loading || refreshing || mutating || actionLoading

/**
 * An unknown or renamed stored value makes valueOf throw, which falls back to CLOUD.
 */
internal fun savedPrimaryPane(preferences: SharedPreferences): WorkspacePane =
    runCatching {
        WorkspacePane.valueOf(
            preferences.getString(PRIMARY_PANE_KEY, WorkspacePane.CLOUD.name) ?: WorkspacePane.CLOUD.name,
        )
    }.getOrDefault(WorkspacePane.CLOUD)

/**
 * Holds the My PC workspace: the loaded games and vault, the browsing cursor, the carried Pokémon,
 * the bulk selection and the dialogs of each action.
 */
class WorkspaceStore(
    internal val api: PcRepository,
    private val settings: SharedPreferences,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    // Every change goes through update, so each copy is built from the latest value.
    internal val _state = MutableStateFlow(initialState())
    val state: StateFlow<WorkspaceUiState> = _state.asStateFlow()

    // Changes only in reset; a result captured under an older epoch is dropped.
    internal var sessionEpoch = 0L
        private set

    // Only the newest load may write its workspace.
    private var loadSequence = 0L

    // Scroll offsets are kept outside the state flow, so remembering them emits no new state;
    // openOverview zeroes them.
    var overviewDetailScrollOffset: Int = 0
        private set
    var overviewMoveScrollOffset: Int = 0
        private set

    // Proxies the field stored in the state, so interactionsBusy sees it.
    var interactionBlocked: Boolean
        get() = _state.value.interactionBlocked
        set(value) {
            _state.update { it.copy(interactionBlocked = value) }
        }

    // Restores the saved primary pane and vault box id; everything else starts from
    // WorkspaceUiState's defaults.
    private fun initialState() = WorkspaceUiState(
        primaryPane = savedPrimaryPane(settings),
        selectedCloudBoxId = settings.getString(SELECTED_CLOUD_BOX_KEY, null),
    )

    // Bumping both counters makes any running load, check or mutation drop its result. Only
    // presentationActive and interactionBlocked carry over into the fresh state.
    fun reset() {
        sessionEpoch += 1
        loadSequence += 1
        val current = _state.value
        _state.value = initialState().copy(
            presentationActive = current.presentationActive,
            interactionBlocked = current.interactionBlocked,
        )
    }

    // Fire-and-forget on the store's scope; refreshFresh is the suspending form.
    fun refresh(resetPageIndexes: Boolean = true) {
        scope.launch { load(resetPageIndexes) }
    }

    /** Loads the workspace and returns the state it leaves, with its error or workspace. */
    suspend fun refreshFresh(resetPageIndexes: Boolean = true): WorkspaceUiState {
        // If a newer load or a reset overtakes this one, the state returned is whatever that left.
        load(resetPageIndexes)
        return _state.value
    }

    // loading marks the first load, with no workspace yet, and refreshing marks a reload over an
    // existing one; both are cleared by whichever result is applied.
    private suspend fun load(resetPageIndexes: Boolean) {
        val epoch = sessionEpoch
        val sequence = ++loadSequence
        _state.update {
            it.copy(loading = it.workspace == null, refreshing = it.workspace != null, error = null)
        }
        // Either result first checks that no reset and no newer load happened since this load
        // began. The return leaves load itself, because these lambdas are inline.
        runCatching { api.loadPcWorkspace() }
            .onSuccess { workspace ->
                if (epoch != sessionEpoch || sequence != loadSequence) return
                // The box id is compared before and after applying, so preferences are written
                // only when withWorkspace picked a different box.
                val previousBoxId = _state.value.selectedCloudBoxId
                _state.update { it.withWorkspace(workspace, resetPageIndexes) }
                _state.value.selectedCloudBoxId.takeIf { it != previousBoxId }?.let(::persistSelectedCloudBoxId)
            }
            .onFailure { error ->
                if (epoch != sessionEpoch || sequence != loadSequence) return
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        error = error.message ?: "My PC could not be loaded.",
                    )
                }
            }
    }

    // Merges a newly loaded workspace while keeping what the user had chosen, when it still
    // exists.
    private fun WorkspaceUiState.withWorkspace(
        workspace: PcWorkspace,
        resetPageIndexes: Boolean,
    ): WorkspaceUiState {
        // Order of choice: the previously selected game if still present, then the first ready
        // game, then the first game.
        val gameId = selectedGameId?.takeIf { id -> workspace.games.any { it.id == id } }
            ?: workspace.games.firstOrNull { it.ready }?.id
            ?: workspace.games.firstOrNull()?.id
        val game = workspace.games.firstOrNull { it.id == gameId }
        // The box resets to 0 on a full refresh or a game change, and is then clamped to the
        // game's box count. A missing game or zero boxes clamps to 0.
        val box = if (resetPageIndexes || gameId != selectedGameId) 0 else selectedBox
        // Boxes are sorted by position, with id as the tie-breaker, so page indexes stay stable
        // between loads.
        val boxes = workspace.vaultBoxes.sortedWith(compareBy({ it.position }, { it.id }))
        val cloudBoxId = selectedCloudBoxId?.takeIf { id -> boxes.any { it.id == id } }
            ?: boxes.firstOrNull()?.id
        val next = copy(
            workspace = workspace,
            loading = false,
            refreshing = false,
            selectedGameId = gameId,
            selectedBox = box.coerceIn(0, ((game?.boxCount ?: 1) - 1).coerceAtLeast(0)),
            selectedCloudBoxId = cloudBoxId,
        )
        // With boxes, the page is the selected box's index in that order. In legacy paging it is
        // kept, clamped to the new page count, unless pages are reset.
        val cloudPage = if (boxes.isNotEmpty()) {
            boxes.indexOfFirst { it.id == cloudBoxId }
        } else if (resetPageIndexes) {
            0
        } else {
            cursor.cloudPage.coerceIn(0, next.legacyCloudPageCount() - 1)
        }
        val withCursor = next.copy(cursor = next.cursor.copy(cloudPage = cloudPage))
        // A selection made on another box, page or game snapshot is dropped.
        return withCursor.copy(
            bulkSelection = bulkSelection?.takeIf { it.storageKey == withCursor.bulkStorageKey(it.pane) },
        )
    }

    // Writing null through putString removes the key; apply writes to disk asynchronously.
    internal fun persistSelectedCloudBoxId(boxId: String?) {
        settings.edit().putString(SELECTED_CLOUD_BOX_KEY, boxId).apply()
    }

    fun setLinkedGameIds(ids: Set<String>) {
        _state.update { it.copy(linkedGameIds = ids) }
    }

    // Only records the flag; workspaceLayout and the edge crossing read it.
    fun setPresentationActive(active: Boolean) {
        _state.update { it.copy(presentationActive = active) }
    }

    fun setChromeMenuOpen(open: Boolean) {
        _state.update { it.copy(chromeMenuOpen = open) }
    }

    /** Closes the My PC menu, then runs [action]. */
    fun closeThen(action: () -> Unit) {
        // The menu is closed first, so the action runs against a state with the menu already shut.
        setChromeMenuOpen(false)
        action()
    }

    fun clearNotice() {
        _state.update { it.copy(notice = null, error = null) }
    }

    // Keeps activePane and the cursor's pane in step, so input goes to the pane that is shown.
    fun showPane(pane: WorkspacePane) {
        _state.update { it.copy(activePane = pane, cursor = it.cursor.copy(pane = pane)) }
    }

    /**
     * With the presentation shown the panes trade displays and the choice is saved; on one
     * screen the other pane is shown.
     */
    fun swapPaneOrDisplays() {
        val current = _state.value
        if (current.presentationActive) {
            val primary = current.primaryPane.opposite()
            // The new primary pane is saved first and then published, so a restart restores the
            // swap.
            settings.edit().putString(PRIMARY_PANE_KEY, primary.name).apply()
            _state.update { it.copy(primaryPane = primary) }
        } else {
            showPane(current.activePane.opposite())
        }
    }

    // Ids not in the workspace are ignored. Switching games resets the box and slot and drops the
    // action menu and any bulk selection, which belonged to the old game.
    fun selectGame(gameId: String) {
        if (_state.value.workspace?.games.orEmpty().none { it.id == gameId }) return
        _state.update {
            it.copy(
                selectedGameId = gameId,
                selectedBox = 0,
                cursor = it.cursor.copy(gameSlot = 0),
                actionMenu = null,
                bulkSelection = null,
            )
        }
    }

    // If the selected game is not found, the index is -1 and the step lands on the first game.
    // From the last game it wraps to the first.
    fun nextGame() {
        val current = _state.value
        val games = current.workspace?.games.orEmpty()
        if (games.isEmpty()) return
        val index = games.indexOfFirst { it.id == current.selectedGame?.id }
        selectGame(games[(index + 1).floorMod(games.size)].id)
    }

    // Boxes wrap; for example, box 0 with delta -1 in an 18-box game gives box 17.
    fun stepBox(delta: Int) {
        val game = _state.value.selectedGame ?: return
        if (game.boxCount <= 0) return
        _state.update {
            it.copy(
                selectedBox = (it.selectedBox + delta).floorMod(game.boxCount),
                actionMenu = null,
                bulkSelection = null,
            )
        }
    }

    // Without vault boxes this steps legacy pages. Otherwise it steps through the ordered boxes,
    // wrapping, and saves the new box id. Either way the action menu and bulk selection are
    // dropped, because their slots belonged to the old box.
    fun stepCloudBox(delta: Int) {
        val current = _state.value
        val boxes = current.orderedVaultBoxes
        if (boxes.isEmpty()) {
            val page = (current.cursor.cloudPage + delta).floorMod(current.legacyCloudPageCount())
            _state.update {
                it.copy(cursor = it.cursor.copy(cloudPage = page), actionMenu = null, bulkSelection = null)
            }
            return
        }
        val index = boxes.indexOfFirst { it.id == current.selectedCloudBoxId }
        val page = (index + delta).floorMod(boxes.size)
        val box = boxes[page]
        persistSelectedCloudBoxId(box.id)
        _state.update {
            it.copy(
                selectedCloudBoxId = box.id,
                cursor = it.cursor.copy(cloudPage = page),
                actionMenu = null,
                bulkSelection = null,
            )
        }
    }

    /** Steps the box of the pane under the cursor. */
    fun previousBox() {
        if (_state.value.cursor.pane == WorkspacePane.CLOUD) stepCloudBox(-1) else stepBox(-1)
    }

    fun nextBox() {
        if (_state.value.cursor.pane == WorkspacePane.CLOUD) stepCloudBox(1) else stepBox(1)
    }

    // The slot is not range-checked here; grid steps later clamp it through cursorIndexAfter.
    fun focusGame(slot: Int) {
        _state.update { it.copy(cursor = it.cursor.copy(pane = WorkspacePane.GAME, gameSlot = slot)) }
    }

    // An unknown box id is ignored. The saved id is only rewritten when the box actually changes.
    fun focusCloud(boxId: String, slot: Int) {
        val page = _state.value.orderedVaultBoxes.indexOfFirst { it.id == boxId }
        if (page < 0) return
        if (boxId != _state.value.selectedCloudBoxId) persistSelectedCloudBoxId(boxId)
        _state.update {
            it.copy(
                selectedCloudBoxId = boxId,
                cursor = it.cursor.copy(pane = WorkspacePane.CLOUD, cloudPage = page, cloudSlot = slot),
            )
        }
    }

    // Sets the page directly without touching selectedCloudBoxId.
    fun focusCloud(page: Int, slot: Int) {
        _state.update {
            it.copy(cursor = it.cursor.copy(pane = WorkspacePane.CLOUD, cloudPage = page, cloudSlot = slot))
        }
    }

    // A cloud entry that cannot be placed leaves the cursor unchanged. In legacy paging the
    // location has no box id, so the selected box is kept.
    private fun focus(selection: PokemonSelection) {
        when (selection) {
            is PokemonSelection.Game -> focusGame(selection.source.slot)
            is PokemonSelection.Cloud -> _state.value.cloudCursorLocation(selection.entry)?.let { location ->
                _state.update { it.copy(selectedCloudBoxId = location.boxId ?: it.selectedCloudBoxId, cursor = location.cursor) }
            }
        }
    }

    /**
     * Moves the controller cursor: inside an open menu or dialog it moves that choice, otherwise
     * one slot in the grid, crossing to the other pane at the shared edge of the presentation.
     */
    fun moveCursor(dx: Int, dy: Int) {
        val current = _state.value
        // Input is dropped while a load, check or mutation is running, or while interactions are
        // blocked.
        if (current.interactionsBusy()) return
        val menu = current.actionMenu
        val bulk = current.bulkSelection
        when {
            // The My PC menu and the vault box dialogs take controller steps themselves, so they
            // are ignored here.
            current.chromeMenuOpen || current.vaultBoxEditor != null || current.deleteVaultBox != null -> Unit
            // Vertical steps move through the relearn rows, clamped between the first row and the
            // cancel row.
            current.relearn != null -> current.relearn.let { relearn ->
                selectRelearnAt((relearn.cursorIndex + dy).coerceIn(0, relearn.cancelIndex))
            }
            // In these confirm dialogs only horizontal steps count: right selects confirm and left
            // selects cancel.
            current.releaseReview != null -> if (dx != 0) {
                _state.update { it.copy(releaseReview = it.releaseReview?.copy(confirmSelected = dx > 0)) }
            }
            current.evolution != null -> if (dx != 0) {
                _state.update { it.copy(evolution = it.evolution?.copy(confirmSelected = dx > 0)) }
            }
            current.pendingBatchCancellation != null -> if (dx != 0) {
                _state.update {
                    it.copy(pendingBatchCancellation = it.pendingBatchCancellation?.copy(confirmSelected = dx > 0))
                }
            }
            // Right stages the move; left keeps carrying the Pokémon.
            current.pendingMove != null -> if (dx != 0) {
                _state.update {
                    it.copy(
                        moveConfirmationChoice = if (dx > 0) MoveConfirmationChoice.STAGE_MOVE else MoveConfirmationChoice.KEEP_CARRYING,
                    )
                }
            }
            // Menu indexes are clamped by selectActionAt and selectBulkActionAt, so stepping past
            // either end stays put.
            menu != null -> selectActionAt(menu.selectedIndex + dy)
            bulk?.selectedActionIndex != null -> selectBulkActionAt(bulk.selectedActionIndex + dy)
            else -> {
                val pane = current.cursor.pane
                // Crossing between panes is tried first; otherwise the cursor steps inside the
                // current pane's grid. If that pane has no grid, nothing changes.
                val next = current.presentationEdgeCursor(dx, dy) ?: current.controllerGrid(pane)?.let { grid ->
                    val index = cursorIndexAfter(current.controllerIndex(pane), dx, dy, grid.columns, grid.itemCount)
                    when (pane) {
                        WorkspacePane.CLOUD -> current.cursor.copy(cloudSlot = index)
                        WorkspacePane.GAME -> current.cursor.copy(gameSlot = index)
                    }
                } ?: return
                _state.update { it.copy(cursor = next) }
                // While a bulk selection is open in the same pane, each step moves its far corner
                // to the new slot. Steps into the other pane leave it as it is.
                if (bulk != null && bulk.pane == next.pane) {
                    extendBulkSelectionToSlot(next.pane, _state.value.controllerIndex(next.pane))
                }
            }
        }
    }

    /**
     * Acts on the focused slot: drops the carry there, opens the bulk actions of the selection, or
     * opens the action menu; with a menu or dialog open, activates its highlighted choice.
     */
    fun activateFocusedSlot() {
        val current = _state.value
        if (current.interactionsBusy()) return
        val menu = current.actionMenu
        val bulkIndex = current.bulkSelection?.selectedActionIndex
        val pane = current.cursor.pane
        val slot = current.controllerIndex(pane)
        when {
            // Dialogs come first, in the same order moveCursor uses, so a button press always hits
            // the dialog that is on top.
            current.chromeMenuOpen || current.vaultBoxEditor != null || current.deleteVaultBox != null -> Unit
            current.relearn != null -> activateRelearnAt(current.relearn.cursorIndex)
            current.releaseReview != null -> chooseRelease(current.releaseReview.confirmSelected)
            current.evolution != null -> chooseEvolution(current.evolution.confirmSelected)
            current.pendingBatchCancellation != null ->
                if (current.pendingBatchCancellation.confirmSelected) cancelPendingBatch() else dismissPendingBatchCancellation()
            // Activates whichever choice the left and right steps last picked.
            current.pendingMove != null ->
                if (current.moveConfirmationChoice == MoveConfirmationChoice.KEEP_CARRYING) keepCarrying() else confirmMove()
            menu != null -> activateActionAt(menu.selectedIndex)
            bulkIndex != null -> activateBulkActionAt(bulkIndex)
            current.carry != null -> {
                val carry = current.carry
                val selection = current.selectionAt(pane, slot)
                // Activating the carried Pokémon's own slot puts it down instead of dropping it
                // onto itself.
                if (selection != null && selection.key == carry.key) {
                    clearCarry()
                    return
                }
                // Slots that are not valid drop targets are ignored, and the carry stays.
                current.dropTargetAt(pane, slot, selection)?.let(::requestDrop)
            }
            current.bulkSelection != null -> openBulkActions()
            else -> current.focusedSelection()?.let(::openActions)
        }
    }

    // A cloud slot is a target unless the selected box reserves it. A game slot is refused when
    // blocked. An occupied game slot is accepted only when the carried Pokémon comes from this
    // same game. A slot that game.slot rejects gives null.
    private fun WorkspaceUiState.dropTargetAt(pane: WorkspacePane, slot: Int, occupant: PokemonSelection?): DropTarget? =
        when (pane) {
            WorkspacePane.CLOUD -> selectedVaultBox
                ?.takeIf { slot !in it.reservedSlots }
                ?.let { box -> DropTarget.Cloud(PcVaultSlot(box.id, slot), box.name) }
            WorkspacePane.GAME -> selectedGame?.let { game ->
                val carryGame = carry as? CarrySource.Game
                if (game.blockedSlots.any { it.box == selectedBox && it.slot == slot }) return null
                if (occupant != null && carryGame?.gameId != game.id) return null
                runCatching { game.slot(selectedBox, slot) }.getOrNull()
                    ?.let { DropTarget.Game(game.id, game.displayName, it) }
            }
        }

    /** Closes the innermost open layer: menu, dialog, action menu, bulk selection, carry, overview. */
    fun controllerBack() {
        // Each press closes only the first open layer in this order.
        val current = _state.value
        when {
            current.chromeMenuOpen -> setChromeMenuOpen(false)
            current.vaultBoxEditor != null || current.deleteVaultBox != null -> dismissVaultBoxDialog()
            current.pendingBatchCancellation != null -> dismissPendingBatchCancellation()
            current.releaseReview != null -> chooseRelease(false)
            current.relearn != null -> activateRelearnAt(current.relearn.cancelIndex)
            current.evolution != null -> chooseEvolution(false)
            current.pendingMove != null -> keepCarrying()
            current.actionMenu != null -> dismissActions()
            current.bulkSelection?.selectedActionIndex != null -> dismissBulkActions()
            current.bulkSelection != null -> clearBulkSelection()
            current.carry != null -> clearCarry()
            current.overviewVisible -> closeOverview()
        }
    }

    fun openOverview(selection: PokemonSelection) {
        // Focusing first puts the cursor on the Pokémon that the overview shows.
        focus(selection)
        overviewDetailScrollOffset = 0
        overviewMoveScrollOffset = 0
        _state.update { it.copy(overviewVisible = true) }
    }

    fun toggleOverview() {
        // Reopening keeps the stored scroll offsets, unlike openOverview.
        if (_state.value.overviewVisible) closeOverview() else _state.update { it.copy(overviewVisible = true) }
    }

    fun closeOverview() {
        _state.update { it.copy(overviewVisible = false) }
    }

    fun rememberOverviewDetailScrollOffset(offset: Int) {
        overviewDetailScrollOffset = offset
    }

    fun rememberOverviewMoveScrollOffset(offset: Int) {
        overviewMoveScrollOffset = offset
    }

    fun openActions(selection: PokemonSelection) {
        // Focusing before opening moves the cursor onto the Pokémon the menu acts on.
        if (_state.value.interactionsBusy()) return
        focus(selection)
        _state.update { it.copy(actionMenu = PokemonActionMenu(selection)) }
    }

    // The clamp is computed inside the update against the latest state, so the index always stays
    // within the five options.
    fun selectActionAt(index: Int) {
        _state.update { state ->
            val menu = state.actionMenu ?: return@update state
            val count = state.actionOptions(menu.source).size
            state.copy(actionMenu = menu.copy(selectedIndex = index.coerceIn(0, count - 1)))
        }
    }

    // Disabled options do nothing. The menu closes before the action runs, so any dialog it opens
    // is on top. RELEARN and EVOLVE only act on game Pokémon, matching actionOptions.
    fun activateActionAt(index: Int) {
        val current = _state.value
        val menu = current.actionMenu ?: return
        val option = current.actionOptions(menu.source).getOrNull(index) ?: return
        if (!option.enabled) return
        _state.update { it.copy(actionMenu = null) }
        val source = menu.source
        when (option.action) {
            PokemonAction.MOVE -> _state.update { it.copy(carry = source.carrySource()) }
            PokemonAction.RELEARN -> (source as? PokemonSelection.Game)?.let(::checkRelearn)
            PokemonAction.EVOLVE -> (source as? PokemonSelection.Game)?.let(::checkEvolution)
            PokemonAction.RELEASE -> _state.update { it.copy(releaseReview = ReleaseReview(listOf(source))) }
            PokemonAction.CLOSE -> Unit
        }
    }

    fun dismissActions() {
        _state.update { it.copy(actionMenu = null) }
    }

    // A cloud carry also keeps the recovery flag and the original box and slot of the entry.
    private fun PokemonSelection.carrySource(): CarrySource = when (this) {
        is PokemonSelection.Cloud -> CarrySource.Cloud(entry.id, entry.recoveryRequired, entry.boxId, entry.slot, pokemon)
        is PokemonSelection.Game -> CarrySource.Game(gameId, gameName, source, pokemon)
    }

    /**
     * Carries the Pokémon whose selection key is [key], as a drag does; false when no movable
     * Pokémon has that key any more.
     */
    fun carryByKey(key: String): Boolean {
        val current = _state.value
        if (current.interactionsBusy()) return false
        // Asking again for the Pokémon already carried counts as success.
        if (current.carry?.key == key) return true
        // Cloud Pokémon are searched across the whole vault; game Pokémon are searched only in the
        // selected game's current box.
        val selection = current.workspace?.vault.orEmpty().map(PokemonSelection::Cloud).firstOrNull { it.key == key }
            ?: (0 until (current.selectedGame?.slotsPerBox ?: 0)).firstNotNullOfOrNull { slot ->
                current.selectionAt(WorkspacePane.GAME, slot)?.takeIf { it.key == key }
            }
            ?: return false
        // The same rules as the Move menu option decide whether the Pokémon may be carried.
        if (current.actionOptions(selection).first { it.action == PokemonAction.MOVE }.enabled.not()) return false
        _state.update { it.copy(carry = selection.carrySource(), actionMenu = null) }
        return true
    }

    // Also closes any open move dialog, which depends on the carry.
    fun clearCarry() {
        _state.update { it.copy(carry = null, pendingMove = null) }
    }

    // Builds the confirmation dialog for the carried Pokémon and the target. A move from one vault
    // slot to another is marked immediate; the other combinations are described as staged. Slots
    // and boxes are shown counting from 1, so slot 0 reads as "slot 1". The highlighted choice is
    // reset to staging the move.
    fun requestDrop(target: DropTarget) {
        if (_state.value.interactionsBusy()) return
        val carry = _state.value.carry ?: return
        val name = carry.pokemon.displayName
        val move = when (carry) {
            is CarrySource.Cloud -> when (target) {
                is DropTarget.Cloud -> PendingMove(
                    carry, target, "Move $name?",
                    "$name moves to ${target.boxName}, slot ${target.destination.slot + 1}.",
                    immediate = true,
                )
                is DropTarget.Game -> PendingMove(
                    carry, target, "Withdraw $name?",
                    "$name is staged to move into ${target.gameName}, Box ${target.destination.box + 1}, slot ${target.destination.slot + 1}.",
                )
            }
            is CarrySource.Game -> when (target) {
                is DropTarget.Cloud -> PendingMove(
                    carry, target, "Deposit $name?",
                    "$name is staged to move from ${carry.gameName} into ${target.boxName}, slot ${target.destination.slot + 1}.",
                )
                is DropTarget.Game -> PendingMove(
                    carry, target, if (carry.gameId == target.gameId) "Move $name?" else "Transfer $name?",
                    "$name is staged to move into ${target.gameName}, Box ${target.destination.box + 1}, slot ${target.destination.slot + 1}.",
                )
            }
        }
        _state.update { it.copy(pendingMove = move, moveConfirmationChoice = MoveConfirmationChoice.STAGE_MOVE) }
    }

    /** Closes the move dialog; the Pokémon stays carried. */
    fun keepCarrying() {
        _state.update { it.copy(pendingMove = null) }
    }

    /** Closes the move dialog and puts the carried Pokémon down. */
    fun dismissMove() {
        _state.update { it.copy(pendingMove = null, carry = null) }
    }

    // Ignored while another mutation runs. The dialog closes and mutating is set before the
    // suspend overload starts, and that overload gets the epoch captured now.
    fun confirmMove() {
        val current = _state.value
        val move = current.pendingMove ?: return
        if (current.mutating) return
        val epoch = sessionEpoch
        _state.update { it.copy(pendingMove = null, mutating = true, error = null, notice = null) }
        scope.launch { confirmMove(move, epoch) }
    }

    // Starts a selection with no anchor yet, so the first extendBulkSelectionToSlot sets the
    // anchor. A game that is not ready has no storage key, and then nothing starts. Carrying and
    // the action menu end.
    fun startBulkSelection(pane: WorkspacePane) {
        if (_state.value.interactionsBusy()) return
        val key = _state.value.bulkStorageKey(pane) ?: return
        _state.update { it.copy(bulkSelection = BulkSelection(pane, key), carry = null, actionMenu = null) }
    }

    /** Starts a selection anchored on the focused slot, or opens the current one's bulk actions. */
    fun toggleBulkSelection() {
        val current = _state.value
        if (current.bulkSelection != null) {
            openBulkActions()
            return
        }
        val pane = current.cursor.pane
        val key = current.bulkStorageKey(pane) ?: return
        val slot = current.controllerIndex(pane)
        _state.update {
            // Anchor and extent both start at the focused slot, a one-slot rectangle.
            it.copy(bulkSelection = BulkSelection(pane, key, slot, slot), carry = null, actionMenu = null)
        }
    }

    /**
     * The first slot anchors the rectangle and later slots move its far corner; a slot of another
     * pane, box or snapshot starts over from it.
     */
    fun extendBulkSelectionToSlot(pane: WorkspacePane, slot: Int) {
        _state.update { state ->
            val key = state.bulkStorageKey(pane) ?: return@update state
            val current = state.bulkSelection ?: return@update state
            // A slot from another pane, box or snapshot, or a selection without an anchor, starts
            // a new one-slot rectangle at that slot.
            val next = if (current.pane != pane || current.storageKey != key || current.anchorSlot == null) {
                BulkSelection(pane, key, slot, slot)
            } else {
                // Changing the rectangle closes the bulk action menu, since its options depend on
                // the selection.
                current.copy(extentSlot = slot, selectedActionIndex = null)
            }
            state.copy(bulkSelection = next)
        }
    }

    fun extendBulkSelection(selection: PokemonSelection) {
        // A selection whose slot cannot be found is ignored.
        val slot = _state.value.selectionSlot(selection) ?: return
        extendBulkSelectionToSlot(selection.pane, slot)
    }

    fun clearBulkSelection() {
        _state.update { it.copy(bulkSelection = null) }
    }

    fun openBulkActions() {
        // The bulk menu opens only when at least one selected slot is usable, with its first
        // option highlighted.
        if (_state.value.bulkSelections().isEmpty()) return
        _state.update { it.copy(bulkSelection = it.bulkSelection?.copy(selectedActionIndex = 0)) }
    }

    fun selectBulkActionAt(index: Int) {
        _state.update { state ->
            val bulk = state.bulkSelection ?: return@update state
            // Clamped to the three bulk options.
            val count = state.bulkActionOptions().size
            state.copy(bulkSelection = bulk.copy(selectedActionIndex = index.coerceIn(0, count - 1)))
        }
    }

    fun activateBulkActionAt(index: Int) {
        val current = _state.value
        val bulk = current.bulkSelection ?: return
        val option = current.bulkActionOptions().getOrNull(index) ?: return
        if (!option.enabled) return
        // The selections are recomputed here, so slots that turned unavailable after selection are
        // left out.
        val selections = current.bulkSelections()
        when (option.action) {
            BulkPokemonAction.MOVE_TO_CLOUD -> {
                val single = selections.singleOrNull() as? PokemonSelection.Cloud
                // A single cloud Pokémon is picked up as a carry, and the user then drops it on
                // one slot.
                if (single != null) {
                    _state.update { it.copy(bulkSelection = null, carry = single.carrySource()) }
                    return
                }
                if (current.mutating) return
                _state.update { it.copy(bulkSelection = null, mutating = true, error = null, notice = null) }
                // Only the game sources are deposited. On failure the selection comes back with
                // its menu closed, so it can be retried.
                runMutation(
                    { api.bulkDeposit(selections.filterIsInstance<PokemonSelection.Game>().map { it.source }) },
                    "The Pokémon could not be moved to Cloud PC.",
                    failed = { it.copy(bulkSelection = bulk.copy(selectedActionIndex = null)) },
                ) { state, result -> state.copy(notice = result.message) }
            }
            // The selection stays, with its menu closed, so chooseRelease can hand it on with the
            // release.
            BulkPokemonAction.RELEASE -> _state.update {
                it.copy(bulkSelection = bulk.copy(selectedActionIndex = null), releaseReview = ReleaseReview(selections))
            }
            BulkPokemonAction.DONE -> clearBulkSelection()
        }
    }

    fun dismissBulkActions() {
        _state.update { it.copy(bulkSelection = it.bulkSelection?.copy(selectedActionIndex = null)) }
    }

    /** The release dialog's two buttons: true releases, false closes the review. */
    fun chooseRelease(confirm: Boolean) {
        val current = _state.value
        val review = current.releaseReview ?: return
        if (!confirm) {
            _state.update { it.copy(releaseReview = null) }
            return
        }
        if (current.mutating) return
        // The bulk selection is captured before being cleared, so submitRelease receives it.
        val bulk = current.bulkSelection
        val epoch = sessionEpoch
        _state.update {
            it.copy(releaseReview = null, bulkSelection = null, mutating = true, error = null, notice = null)
        }
        // Each selection becomes its release source: a save slot for a game Pokémon, or an entry
        // id for a vault entry.
        scope.launch { submitRelease(review, review.sources.map { it.releaseSource() }, epoch, bulk) }
    }

    // actionLoading blocks other input until the preview arrives. The current moves, at most four,
    // start out selected.
    private fun checkRelearn(selection: PokemonSelection.Game) {
        val epoch = sessionEpoch
        _state.update { it.copy(actionLoading = true, error = null) }
        scope.launch {
            runCatching { api.checkRelearn(selection.source) }
                .onSuccess { preview ->
                    if (epoch != sessionEpoch) return@onSuccess
                    _state.update {
                        it.copy(
                            actionLoading = false,
                            relearn = RelearnUiState(selection, preview.moves, preview.currentMoveIds.take(4)),
                        )
                    }
                }
                .onFailure { error ->
                    if (epoch != sessionEpoch) return@onFailure
                    _state.update {
                        it.copy(actionLoading = false, error = error.message ?: "The Move Relearner could not be opened.")
                    }
                }
        }
    }

    // No clamp here; moveCursor clamps before calling.
    fun selectRelearnAt(index: Int) {
        _state.update { it.copy(relearn = it.relearn?.copy(cursorIndex = index)) }
    }

    /**
     * Rows 0 until applyIndex toggle their move (at most four stay selected), applyIndex sends
     * the selection and cancelIndex closes the dialog.
     */
    fun activateRelearnAt(index: Int) {
        val relearn = _state.value.relearn ?: return
        // The cancel and apply rows are matched before the move rows.
        when (index) {
            relearn.cancelIndex -> _state.update { it.copy(relearn = null) }
            relearn.applyIndex -> applyRelearn(relearn)
            in relearn.options.indices -> {
                val moveId = relearn.options[index].moveId
                val selected = when {
                    // Selecting a chosen move removes it. With four already chosen, a new move is
                    // ignored; for example, a fifth pick leaves the four unchanged.
                    moveId in relearn.selectedMoveIds -> relearn.selectedMoveIds - moveId
                    relearn.selectedMoveIds.size >= 4 -> relearn.selectedMoveIds
                    else -> relearn.selectedMoveIds + moveId
                }
                _state.update { it.copy(relearn = relearn.copy(selectedMoveIds = selected, cursorIndex = index)) }
            }
        }
    }

    private fun applyRelearn(relearn: RelearnUiState) {
        // At least one and at most four moves must be chosen, and no other mutation may be
        // running.
        if (relearn.selectedMoveIds.size !in 1..4 || _state.value.mutating) return
        _state.update { it.copy(mutating = true, error = null, notice = null) }
        runMutation({ api.relearn(relearn.source.source, relearn.selectedMoveIds) }, "The moves could not be staged.") { state, result ->
            state.copy(relearn = null, notice = result.message)
        }
    }

    private fun checkEvolution(selection: PokemonSelection.Game) {
        val epoch = sessionEpoch
        _state.update { it.copy(actionLoading = true, error = null) }
        scope.launch {
            runCatching { api.checkEvolution(selection.source) }
                .onSuccess { preview ->
                    if (epoch != sessionEpoch) return@onSuccess
                    // Only the compatibility entry for the game holding the Pokémon is used.
                    val compatibility = preview.compatibility.firstOrNull { it.gameId == selection.gameId }
                    val evolution = selection.pokemon.tradeEvolutions.firstOrNull { it.eligible }
                    _state.update {
                        it.copy(
                            actionLoading = false,
                            evolution = EvolutionUiState(
                                source = selection,
                                evolutionName = compatibility?.pokemon?.speciesName ?: evolution?.name ?: selection.pokemon.speciesName,
                                reason = if (compatibility?.compatible == true) null else compatibility?.reason
                                    ?: "No supported trade evolution is currently available.",
                                evolutionMoves = compatibility?.evolutionMoves.orEmpty(),
                            ),
                        )
                    }
                }
                .onFailure { error ->
                    if (epoch != sessionEpoch) return@onFailure
                    _state.update { it.copy(actionLoading = false, error = error.message ?: "The evolution could not be checked.") }
                }
        }
    }

    /** The evolution dialog's two buttons: true evolves with the listed moves, false closes it. */
    fun chooseEvolution(confirm: Boolean) {
        val current = _state.value
        val evolution = current.evolution ?: return
        if (!confirm) {
            _state.update { it.copy(evolution = null) }
            return
        }
        if (evolution.reason != null || current.mutating) return
        // The evolution moves fill free move slots first, then take the place of the oldest known
        // moves in order.
        val known = evolution.source.pokemon.moves.map { it.id }.toMutableList()
        // Example: known moves a, b, c and evolution moves x, y. x fills the free slot and forgets
        // nothing, giving a, b, c, x; y then forgets a.
        val moveLearning = evolution.evolutionMoves.map { move ->
            val forget = if (known.size < 4) null else known.removeAt(0)
            known += move.moveId
            PcMoveLearning(move.moveId, forget)
        }
        _state.update { it.copy(mutating = true, error = null, notice = null) }
        runMutation({ api.evolve(evolution.source.source, moveLearning) }, "The evolution could not be staged.") { state, result ->
            state.copy(evolution = null, notice = result.message)
        }
    }

    fun openCreateVaultBox() {
        _state.update {
            // The editor opens with the next free default name filled in.
            it.copy(vaultBoxEditor = VaultBoxEditor(VaultBoxEditorMode.CREATE, name = nextVaultBoxName(it.orderedVaultBoxes)))
        }
    }

    fun openRenameVaultBox() {
        val box = _state.value.selectedVaultBox ?: return
        _state.update { it.copy(vaultBoxEditor = VaultBoxEditor(VaultBoxEditorMode.RENAME, box.id, box.name)) }
    }

    fun updateVaultBoxName(name: String) {
        // The typed name is kept as is; it is only validated on submit.
        _state.update { it.copy(vaultBoxEditor = it.vaultBoxEditor?.copy(name = name)) }
    }

    fun submitVaultBoxName(name: String) {
        val current = _state.value
        val editor = current.vaultBoxEditor ?: return
        if (current.mutating) return
        // An invalid name leaves the editor open and shows the requirement as the error.
        val normalized = runCatching { normalizeVaultBoxName(name) }.getOrElse { error ->
            _state.update { it.copy(error = error.message) }
            return
        }
        val epoch = sessionEpoch
        _state.update { it.copy(vaultBoxEditor = null, mutating = true, error = null, notice = null) }
        // The state captured before the editor closed is passed along, together with the epoch.
        scope.launch { submitVaultBoxName(editor, this@WorkspaceStore, normalized, epoch, current) }
    }

    fun requestDeleteVaultBox() {
        val box = _state.value.selectedVaultBox ?: return
        _state.update { it.copy(deleteVaultBox = box) }
    }

    fun confirmDeleteVaultBox() {
        val current = _state.value
        val box = current.deleteVaultBox ?: return
        if (current.mutating) return
        _state.update { it.copy(deleteVaultBox = null, mutating = true, error = null, notice = null) }
        // The next load selects the first remaining box.
        runMutation({ api.deleteVaultBox(box.id) }, "The Cloud PC box could not be deleted.") { state, result ->
            state.copy(notice = result.message, selectedCloudBoxId = null)
        }
    }

    fun dismissVaultBoxDialog() {
        _state.update { it.copy(vaultBoxEditor = null, deleteVaultBox = null) }
    }

    fun requestCancelPendingBatch() {
        // Does nothing unless a batch is pending, and closes the My PC menu so the review is on
        // top.
        val batch = _state.value.workspace?.pendingBatch ?: return
        _state.update {
            it.copy(
                chromeMenuOpen = false,
                pendingBatchCancellation = PendingBatchCancellationReview(batch.id, batch.description),
            )
        }
    }

    fun dismissPendingBatchCancellation() {
        _state.update { it.copy(pendingBatchCancellation = null) }
    }

    fun cancelPendingBatch() {
        val current = _state.value
        val review = current.pendingBatchCancellation ?: return
        if (current.mutating) return
        _state.update { it.copy(pendingBatchCancellation = null, mutating = true, error = null, notice = null) }
        // On success the carry and bulk selection are cleared along with the staged changes, since
        // they may point at slots those changes used.
        runMutation({ api.cancelPcBatch(review.batchId) }, "The staged changes could not be cancelled.") { state, _ ->
            state.copy(carry = null, bulkSelection = null, notice = "Staged changes were cancelled.")
        }
    }

    /**
     * Sends one My PC change while `mutating` is set. A result of an older session is dropped;
     * success applies [applied] and refreshes, failure applies [failed] and shows the error, or
     * [failure] when it has no message. Both clear `mutating`.
     */
    private fun <T> runMutation(
        call: suspend () -> T,
        failure: String,
        failed: (WorkspaceUiState) -> WorkspaceUiState = { it },
        applied: (WorkspaceUiState, T) -> WorkspaceUiState,
    ) {
        // Callers set mutating before calling, and this launch is what clears it again.
        val epoch = sessionEpoch
        scope.launch {
            runCatching { call() }
                .onSuccess { result ->
                    if (epoch != sessionEpoch) return@onSuccess
                    _state.update { applied(it, result).copy(mutating = false) }
                    // The refresh keeps the page indexes, so the user stays on the same box after
                    // the change.
                    refresh(resetPageIndexes = false)
                }
                .onFailure { error ->
                    if (epoch != sessionEpoch) return@onFailure
                    _state.update { failed(it).copy(mutating = false, error = error.message ?: failure) }
                }
        }
    }
}
