/*
 * Keeps the Events screen state in one StateFlow and derives from it the search-filtered event
 * list, the two-half window of rows, and whether an event may be staged. Public EventStore methods
 * change the state synchronously through copy. refresh, stage and refreshAfterStage run repository
 * calls in the scope and apply their results only while loadSequence, sessionEpoch and the
 * selected game id still match what they captured. Staging goes from requestStage, through
 * confirmDirectGeneration for DIRECT_POKEMON events, to stage, which patches the catalog, calls
 * onStageCommitted and reloads the catalog. Selection changes recompute eventWindowStart through
 * nextEventWindowStart so the selected row stays on screen.
 */
package dev.renvaro.android.events

import dev.renvaro.android.network.EventDeliveryMethod
import dev.renvaro.android.network.EventDistribution
import dev.renvaro.android.network.EventRepository
import dev.renvaro.android.network.PcGame
import dev.renvaro.android.network.PcPendingBatch
import dev.renvaro.android.network.StageEventCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Rows in each half of the window, so one window shows twice this many events, 10 by default.
 */
internal const val EVENT_ROWS_PER_SCREEN = 5

/**
 * Keeps catalog events whose search text contains the trimmed, lowercased query as a substring. A
 * blank query keeps every event, and a missing catalog gives an empty list. The store recomputes
 * this from state on each use rather than storing it.
 */
internal fun EventUiState.visibleEvents(): List<EventDistribution> {
    val needle = query.trim().lowercase()
    val events = catalog?.events ?: emptyList()
    return events.filter { event ->
        needle.isEmpty() || eventSearchText(event).contains(needle)
    }
}

/**
 * Cuts the events into an upper and a lower half of rowsPerScreen rows each. Without windowStart
 * the start snaps to the page that holds the selection; with it, the start rolls as little as
 * needed. An unknown or null selectedEventId counts as index 0.
 */
internal fun dualEventWindow(
    events: List<EventDistribution>,
    selectedEventId: String?,
    rowsPerScreen: Int = EVENT_ROWS_PER_SCREEN,
    windowStart: Int? = null,
): DualEventWindow {
    require(rowsPerScreen > 0) { "Rows per screen must be positive." }
    // As a Long, the window size and the start arithmetic that follows cannot overflow Int for
    // very large rowsPerScreen.
    val pairSize = rowsPerScreen * 2L
    val selectedIndex = events.indexOfFirst { it.id == selectedEventId }.coerceAtLeast(0)
    // Paged example: with 5 rows, pairSize is 10, and selected index 23 gives (23 / 10) * 10 = 20,
    // so the upper half is 20..24 and the lower half is 25..29. Halves come out shorter or empty
    // when the list ends first.
    val start = windowStart
        ?.let { currentStart ->
            rollingEventWindowStart(
                eventCount = events.size,
                selectedIndex = selectedIndex,
                currentStart = currentStart,
                pairSize = pairSize,
            )
        }
        ?: ((selectedIndex / pairSize) * pairSize).toInt()
    // drop and take accept a start past the end of the list and return empty halves instead of
    // throwing.
    return DualEventWindow(
        startIndex = start,
        upper = events.drop(start).take(rowsPerScreen),
        lower = events.drop(start + rowsPerScreen).take(rowsPerScreen),
    )
}

// Keeps the current window while the selection stays inside it, otherwise scrolls just enough to show it.
private fun rollingEventWindowStart(
    eventCount: Int,
    selectedIndex: Int,
    currentStart: Int,
    pairSize: Long,
): Int {
    // An empty list has only one possible start, 0.
    if (eventCount == 0) return 0
    // Largest start that still fills both halves; it is 0 when there are fewer events than
    // pairSize.
    val maxStart = (eventCount - pairSize).coerceAtLeast(0)
    // A start left over from a longer list is pulled back into range before the comparison.
    val currentEventStart = currentStart.toLong().coerceIn(0, maxStart)
    // Example with 23 events and pairSize 10 (maxStart 13): from start 0, selecting 12 gives 12 -
    // 10 + 1 = 3, so the window is 3..12 with the selection on the last lower row. Selecting 2
    // from start 3 moves the start to 2, and selecting 7 from start 3 keeps 3.
    val nextEventStart = when {
        selectedIndex.toLong() < currentEventStart -> selectedIndex.toLong()
        selectedIndex.toLong() >= currentEventStart + pairSize -> selectedIndex.toLong() - pairSize + 1
        else -> currentEventStart
    }
    // Clamping again keeps the result in 0..maxStart, so the conversion back to Int cannot
    // overflow.
    return nextEventStart.coerceIn(0, maxStart).toInt()
}

/**
 * This always passes the current start, so selection changes in the store use the rolling rule and
 * never the paged snap. Only the resulting startIndex is kept.
 */
internal fun nextEventWindowStart(
    events: List<EventDistribution>,
    selectedEventId: String?,
    currentStart: Int,
): Int = dualEventWindow(
    events = events,
    selectedEventId = selectedEventId,
    windowStart = currentStart,
).startIndex

/**
 * Returns the first reason that forbids staging the event, or null when it may be staged. The
 * checks run in order, so a stage already in progress wins over every other message. An event is
 * also refused when the key made of the selected game id, a colon and the event id is in
 * stagedEventKeys. DIRECT_POKEMON events need both a destination box and a destination slot in the
 * catalog.
 */
internal fun EventUiState.stageBlockedReason(event: EventDistribution): String? = when {
    staging -> "Another event is already being prepared."
    restoreBlocksEvents -> "Apply or cancel the staged backup restore before adding an event."
    catalogRefreshRequired -> "Refresh this event catalog before staging another event."
    "${selectedGame?.id}:${event.id}" in stagedEventKeys -> "This event is already staged for Sync All."
    // When canStage is false, the event's own blockedReason is used if it has one.
    !event.canStage -> event.blockedReason ?: "This event is unavailable for the selected save."
    event.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON &&
        (catalog?.destinationBox == null || catalog?.destinationSlot == null) ->
        "No writable empty Box slot is available. Free a slot, sync, and refresh Events."
    else -> null
}

/**
 * Builds one lowercased string from the event's descriptive fields, joined by spaces, for the
 * substring search in visibleEvents. Null fields are dropped, and each reward contributes its
 * quantity then its name, so 3 Rare Candy becomes 3 rare candy. Because only spaces separate the
 * fields, a match can span two adjacent fields.
 */
internal fun eventSearchText(event: EventDistribution): String =
    listOfNotNull(
        event.speciesName,
        event.formName,
        event.distribution,
        event.originalTrainer,
        event.heldItemName,
        event.itemName,
        event.rewards.joinToString(" ") { "${it.quantity} ${it.name}" },
        event.moves.joinToString(" "),
        event.claimInstructions.joinToString(" "),
        event.cardId?.toString(),
        event.format,
        event.language,
        event.originGame,
    ).joinToString(" ").lowercase()

/**
 * Holds the Events workspace state: the selected linked save, its event
 * catalog, the event selection and the progress of staging an event.
 */
class EventStore(
    private val repository: EventRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val onStageCommitted: () -> Unit = {}
) {
    // Single source of state. Every method writes whole copies here, so collectors of state only
    // ever see complete snapshots.
    private val _state = MutableStateFlow(EventUiState())
    val state: StateFlow<EventUiState> = _state.asStateFlow()

    // Bumped by each load start, game switch and reset. A catalog response is applied only while
    // its captured value still equals this, so an older load cannot overwrite a newer one.
    private var loadSequence = 0L
    // Bumped only by reset. stage and refreshAfterStage drop any result captured under an older
    // epoch.
    private var sessionEpoch = 0L

    /** Applies a new game list, keeping the selected game while it is still listed. */
    fun updateWorkspace(
        games: List<PcGame>,
        pendingBatch: PcPendingBatch?,
        loadCatalog: Boolean = true
    ) {
        val current = _state.value
        // Fallback order: keep the current game if it is still listed, else take the first ready
        // game, else the first game, else null for an empty list.
        val rawSelectedId = current.selectedGameId
            .takeIf { selected -> games.any { it.id == selected } }
            ?: games.firstOrNull { it.ready }?.id
            ?: games.firstOrNull()?.id
        // A changed game clears every per-game field below, including the query and the window,
        // because they refer to the old catalog.
        val selectionChanged = rawSelectedId != current.selectedGameId
        // A pending batch that goes from present to null is read as Sync All having finished,
        // which clears the staged markers and the last result. Any other transition keeps them.
        val syncCompleted = current.pendingBatch != null && pendingBatch == null
        _state.update { state ->
            state.copy(
                games = games,
                pendingBatch = pendingBatch,
                selectedGameId = rawSelectedId,
                catalog = if (selectionChanged) null else state.catalog,
                selectedEventId = if (selectionChanged) null else state.selectedEventId,
                detailsEventId = if (selectionChanged) null else state.detailsEventId,
                eventWindowStart = if (selectionChanged) 0 else state.eventWindowStart,
                query = if (selectionChanged) "" else state.query,
                searchOpen = if (selectionChanged) false else state.searchOpen,
                pendingDirectEventId = if (selectionChanged) null else state.pendingDirectEventId,
                stagedEventKeys = if (syncCompleted) emptySet() else state.stagedEventKeys,
                stagedChanges = if (syncCompleted) false else state.stagedChanges,
                lastStageResult = if (syncCompleted) null else state.lastStageResult,
                error = if (selectionChanged) null else state.error
            )
        }
        val selectedGame = games.firstOrNull { it.id == rawSelectedId }
        // Loads only for a ready game, and only when the game changed or no catalog was loaded
        // before this call. Passing loadCatalog as false updates the lists without a network call.
        if (
            loadCatalog && selectedGame?.ready == true &&
            (selectionChanged || current.catalog == null)
        ) {
            refresh()
        }
    }

    /** Loads the catalog of the selected ready game when none is loaded or loading. */
    fun ensureLoaded() {
        val current = _state.value
        val game = current.selectedGame
        // The loading check keeps a second load from starting while one is already in flight.
        if (game?.ready == true && current.catalog == null && !current.loading) refresh()
    }

    // Switching is refused while staging, because a stage in flight discards its result once the
    // selected game differs. Unknown ids and the current game are no-ops.
    fun selectGame(gameId: String) {
        if (_state.value.games.none { it.id == gameId } || _state.value.staging) return
        if (gameId == _state.value.selectedGameId) return
        val game = _state.value.games.firstOrNull { it.id == gameId } ?: return
        // This invalidates any load still in flight for the previous game, which is why loading is
        // reset to false below.
        loadSequence += 1
        _state.update {
            // For an unready game, the error is its unavailableReason or else a sync-first
            // message. For a ready game both takeIf calls yield null, which clears the error.
            it.copy(
                selectedGameId = gameId,
                catalog = null,
                selectedEventId = null,
                detailsEventId = null,
                eventWindowStart = 0,
                query = "",
                searchOpen = false,
                loading = false,
                pendingDirectEventId = null,
                lastStageResult = null,
                notice = null,
                error = game.unavailableReason.takeIf { !game.ready }
                    ?: "Sync ${game.displayName} once before browsing its events.".takeIf { !game.ready }
            )
        }
        // An unready game stays without a catalog until updateWorkspace or ensureLoaded sees it
        // ready.
        if (game.ready) refresh()
    }

    // Reloads the selected game's catalog. It does nothing without a selected ready game or while
    // staging.
    fun refresh() {
        val game = _state.value.selectedGame ?: return
        if (!game.ready || _state.value.staging) return
        // The captured sequence lets the callbacks drop the response if another load, a game
        // switch or a reset happened in the meantime.
        val sequence = ++loadSequence
        _state.update { it.copy(loading = true, error = null, pendingDirectEventId = null) }
        scope.launch {
            // runCatching turns a repository exception into onFailure, which shows its message or
            // a fallback.
            runCatching { repository.loadEventCatalog(game.id) }
                .onSuccess { catalog ->
                    if (sequence != loadSequence || _state.value.selectedGameId != game.id) return@onSuccess
                    // A catalog whose game id or game code differs from the requested save is
                    // rejected. The existing catalog stays, and catalogRefreshRequired blocks
                    // staging until a later load succeeds.
                    if (catalog.game.id != game.id || catalog.game.gameCode != game.gameCode) {
                        _state.update {
                            it.copy(
                                loading = false,
                                catalogRefreshRequired = true,
                                error = "The server returned an event catalog for a different linked save."
                            )
                        }
                        return@onSuccess
                    }
                    _state.update { current ->
                        val withCatalog = current.copy(catalog = catalog)
                        // Selection is recomputed against the filtered list, so the current query
                        // survives a reload.
                        val visible = withCatalog.visibleEvents()
                        // Keeps the old selection if it is still visible, else takes the first
                        // visible event, else null when nothing matches.
                        val selected = current.selectedEventId
                            ?.takeIf { id -> visible.any { it.id == id } }
                            ?: visible.firstOrNull()?.id
                        // Details stay open only for the selected event, and only while it is
                        // still visible.
                        val stableDetails = current.detailsEventId
                            ?.takeIf { id -> id == selected && visible.any { event -> event.id == id } }
                        current.copy(
                            catalog = catalog,
                            selectedEventId = selected,
                            detailsEventId = stableDetails,
                            eventWindowStart = nextEventWindowStart(
                                events = visible,
                                selectedEventId = selected,
                                currentStart = current.eventWindowStart
                            ),
                            loading = false,
                            catalogRefreshRequired = false,
                            error = null
                        )
                    }
                }
                .onFailure { throwable ->
                    if (sequence != loadSequence || _state.value.selectedGameId != game.id) return@onFailure
                    // A failure keeps the previous catalog and flags; only loading and error
                    // change.
                    _state.update {
                        it.copy(
                            loading = false,
                            error = throwable.message
                                ?: "Could not load events for ${game.displayName}."
                        )
                    }
                }
        }
    }

    // Applies a new search query and moves the selection, details and window onto the rows that
    // still match.
    fun updateQuery(value: String) {
        // Queries are capped at 160 characters.
        val bounded = value.take(160)
        _state.update { current ->
            // Keep the selection and open details only on rows that still match the query.
            val filtered = current.copy(query = bounded).visibleEvents()
            val selected = current.selectedEventId?.takeIf { id -> filtered.any { it.id == id } }
                ?: filtered.firstOrNull()?.id
            val stableDetails = current.detailsEventId?.takeIf { id ->
                id == selected && filtered.any { event -> event.id == id }
            }
            current.copy(
                query = bounded,
                selectedEventId = selected,
                detailsEventId = stableDetails,
                eventWindowStart = nextEventWindowStart(
                    events = filtered,
                    selectedEventId = selected,
                    currentStart = current.eventWindowStart
                ),
                pendingDirectEventId = null,
                lastStageResult = null,
                error = null
            )
        }
    }

    // Selects a visible event. It is ignored while staging and for ids hidden by the query.
    fun selectEvent(eventId: String) {
        val current = _state.value
        if (current.staging || current.visibleEvents().none { it.id == eventId }) return
        // Details stay open only if they already showed this event. The pending direct
        // confirmation, the last result and the error are cleared.
        _state.update {
            val visible = it.visibleEvents()
            it.copy(
                selectedEventId = eventId,
                detailsEventId = it.detailsEventId.takeIf { current -> current == eventId },
                eventWindowStart = nextEventWindowStart(
                    events = visible,
                    selectedEventId = eventId,
                    currentStart = it.eventWindowStart
                ),
                pendingDirectEventId = null,
                lastStageResult = null,
                error = null
            )
        }
    }

    // Moves the selection by delta rows within the visible list, clamping at both ends instead of
    // wrapping.
    fun stepEvent(delta: Int) {
        if (delta == 0) return
        _state.update { current ->
            if (current.staging) return@update current
            val visible = current.visibleEvents()
            if (visible.isEmpty()) return@update current
            // When nothing is selected, the current index counts as 0.
            val currentIndex = visible.indexOfFirst { it.id == current.selectedEventId }
                .coerceAtLeast(0)
            // Long arithmetic avoids overflow for an extreme delta. Example: with 7 visible
            // events, index 5 and delta 3 give 8, which clamps to 6, the last row.
            val nextSelection = visible[
                (currentIndex.toLong() + delta).coerceIn(0L, visible.lastIndex.toLong()).toInt()
            ].id
            current.copy(
                selectedEventId = nextSelection,
                detailsEventId = current.detailsEventId.takeIf { it == nextSelection },
                eventWindowStart = nextEventWindowStart(
                    events = visible,
                    selectedEventId = nextSelection,
                    currentStart = current.eventWindowStart
                ),
                pendingDirectEventId = null,
                lastStageResult = null,
                error = null
            )
        }
    }

    // Cycles through games by delta, wrapping at both ends, then leaves the switch rules to
    // selectGame.
    fun stepGame(delta: Int) {
        val current = _state.value
        if (delta == 0 || current.staging || current.games.isEmpty()) return
        val currentIndex = current.games.indexOfFirst { it.id == current.selectedGameId }
            .coerceAtLeast(0)
        // floorMod keeps the index non-negative: with 3 games, index 0 and delta -1 give 2.
        val nextIndex = Math.floorMod(currentIndex.toLong() + delta, current.games.size.toLong()).toInt()
        // With a single game this picks the current game, which selectGame ignores.
        selectGame(current.games[nextIndex].id)
    }

    fun focusControllerZone(zone: EventControllerZone) {
        _state.update { it.copy(controllerZone = zone) }
    }

    // Opens details for the current selection if it is still visible, and closes search. Nothing
    // changes while staging.
    fun openSelectedDetails() {
        _state.update { current ->
            val selected = current.selectedEventId
                ?.takeIf { id -> current.visibleEvents().any { it.id == id } }
                ?: return@update current
            if (current.staging) current else current.copy(detailsEventId = selected, searchOpen = false)
        }
    }

    // Selects an event and opens its details in one step. Nothing changes while staging, while
    // controllerModalActive is set, or when the query hides the event.
    fun openEventDetails(eventId: String) {
        _state.update { current ->
            val visible = current.visibleEvents()
            val event = visible.firstOrNull { it.id == eventId }
                ?: return@update current
            if (current.staging || current.controllerModalActive) {
                current
            } else {
                current.copy(
                    selectedEventId = eventId,
                    detailsEventId = eventId,
                    eventWindowStart = nextEventWindowStart(
                        events = visible,
                        selectedEventId = eventId,
                        currentStart = current.eventWindowStart
                    ),
                    searchOpen = false,
                    pendingDirectEventId = null,
                    lastStageResult = null,
                    error = null
                )
            }
        }
    }

    fun closeDetails() {
        _state.update { it.copy(detailsEventId = null) }
    }

    // Opening search closes details. It is refused while staging or while a direct generation
    // awaits confirmation.
    fun openSearch() {
        _state.update {
            if (it.staging || it.pendingDirectEventId != null) it
            else it.copy(searchOpen = true, detailsEventId = null)
        }
    }

    fun closeSearch() {
        _state.update { it.copy(searchOpen = false) }
    }

    // Stages the event shown in details, or else the selected one. DIRECT_POKEMON events stop at a
    // pending confirmation; other delivery methods stage immediately.
    fun requestStage() {
        val current = _state.value
        val event = current.detailsEvent ?: current.selectedEvent ?: return
        // A blocked request only sets the error, and nothing is sent.
        val blocked = current.stageBlockedReason(event)
        if (blocked != null) {
            _state.update { it.copy(error = blocked) }
            return
        }
        if (event.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON) {
            _state.update { it.copy(pendingDirectEventId = event.id, error = null) }
        } else {
            stage(event, confirmDirectGeneration = false)
        }
    }

    fun cancelDirectConfirmation() {
        _state.update { it.copy(pendingDirectEventId = null) }
    }

    // Stages the event awaiting confirmation, looked up by id in the full catalog rather than the
    // filtered list. Nothing happens if that id is no longer in the catalog or the event is not
    // DIRECT_POKEMON.
    fun confirmDirectGeneration() {
        val current = _state.value
        val eventId = current.pendingDirectEventId ?: return
        val event = current.catalog?.events.orEmpty()
            .firstOrNull { it.id == eventId } ?: return
        if (event.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON) {
            stage(event, confirmDirectGeneration = true)
        }
    }

    fun clearMessage() {
        _state.update { it.copy(notice = null, error = null) }
    }

    // Returns to the default empty state. Bumping both counters makes every load, stage and
    // post-stage refresh still in flight discard its result.
    fun reset() {
        sessionEpoch += 1
        loadSequence += 1
        _state.value = EventUiState()
    }

    // Sends the stage command and records the outcome. The preconditions are checked again because
    // state may have changed since requestStage or the confirmation prompt.
    private fun stage(event: EventDistribution, confirmDirectGeneration: Boolean) {
        val current = _state.value
        val game = current.selectedGame ?: return
        val catalog = current.catalog ?: return
        val blocked = current.stageBlockedReason(event)
        if (blocked != null) {
            _state.update { it.copy(pendingDirectEventId = null, error = blocked) }
            return
        }
        val direct = event.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON
        // Direct events must arrive with confirmation and all other events without it. A mismatch
        // clears the pending prompt and sends nothing.
        if (direct != confirmDirectGeneration) {
            _state.update {
                it.copy(
                    error = "Direct Pokémon generation must be reviewed and explicitly confirmed.",
                    pendingDirectEventId = null
                )
            }
            return
        }
        // The command carries the catalog's snapshotHash and catalogVersion as its expected
        // values, tying the request to the catalog the user was looking at.
        val command = StageEventCommand(
            gameId = game.id,
            eventId = event.id,
            expectedHash = catalog.snapshotHash,
            expectedCatalogVersion = catalog.catalogVersion,
            confirmDirectGeneration = confirmDirectGeneration
        )
        // Captured so that a reset during the call makes its result be dropped.
        val epoch = sessionEpoch
        // While staging is true, game and event selection, refresh, opening details or search, and
        // further stage requests all refuse until the call completes.
        _state.update {
            it.copy(
                staging = true,
                pendingDirectEventId = null,
                error = null,
                notice = null,
                lastStageResult = null
            )
        }
        scope.launch {
            // Results are dropped after a reset, or when the selected game has changed in the
            // meantime.
            runCatching { repository.stageEvent(command) }
                .onSuccess { result ->
                    if (
                        epoch != sessionEpoch ||
                        _state.value.selectedGameId != game.id
                    ) return@onSuccess

                    // A result for a different catalog version is not recorded as staged. Staging
                    // ends, and a refresh is required before another attempt.
                    if (result.catalogVersion != command.expectedCatalogVersion) {
                        _state.update {
                            it.copy(
                                staging = false,
                                catalogRefreshRequired = true,
                                error = "The event catalog changed while this event was being staged. Refresh Events."
                            )
                        }
                        return@onSuccess
                    }

                    // The local catalog is patched at once with the staged flag and the new
                    // snapshot hash. The destination box and slot advance only when the result's
                    // delivery method is DIRECT_POKEMON; otherwise they keep their current values.
                    // catalogRefreshRequired stays true until refreshAfterStage applies a reloaded catalog.
                    _state.update {
                        it.copy(
                            staging = false,
                            catalog = it.catalog?.copy(
                                game = it.catalog.game.copy(pending = true),
                                snapshotHash = result.snapshotHash,
                                destinationBox = if (result.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON) {
                                    result.nextDestinationBox
                                } else {
                                    it.catalog.destinationBox
                                },
                                destinationSlot = if (result.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON) {
                                    result.nextDestinationSlot
                                } else {
                                    it.catalog.destinationSlot
                                }
                            ),
                            stagedEventKeys = it.stagedEventKeys + (game.id + ":" + event.id),
                            stagedChanges = true,
                            catalogRefreshRequired = true,
                            lastStageResult = result,
                            notice = "${result.message} Run Sync All to apply it to the device save.",
                            error = null
                        )
                    }
                    // The callback runs only after the state has recorded the staged event.
                    onStageCommitted()
                    // Reselects the staged event once the reloaded catalog arrives.
                    refreshAfterStage(game.id, event.id, epoch)
                }
                .onFailure { throwable ->
                    if (epoch != sessionEpoch || _state.value.selectedGameId != game.id) return@onFailure
                    _state.update {
                        it.copy(
                            staging = false,
                            error = throwable.message
                                ?: "Could not stage ${event.distribution}."
                        )
                    }
                }
        }
    }

    // Reloads the catalog after a successful stage. It takes a fresh loadSequence, which
    // supersedes earlier loads, and applies a result only while the epoch, the sequence and the
    // selected game all still match.
    private fun refreshAfterStage(gameId: String, selectedEventId: String, requestEpoch: Long) {
        val sequence = ++loadSequence
        scope.launch {
            runCatching { repository.loadEventCatalog(gameId) }
                .onSuccess { catalog ->
                    if (
                        requestEpoch != sessionEpoch ||
                        sequence != loadSequence ||
                        _state.value.selectedGameId != gameId
                    ) return@onSuccess
                    // Unlike refresh, this leaves loading, error and notice untouched, so the
                    // stage notice stays visible.
                    _state.update { current ->
                        val withCatalog = current.copy(catalog = catalog)
                        val visible = withCatalog.visibleEvents()
                        // Prefers the event just staged over the current selection, falling back
                        // to the first visible event.
                        val selected = selectedEventId
                            .takeIf { id -> visible.any { it.id == id } }
                            ?: visible.firstOrNull()?.id
                        val stableDetails = current.detailsEventId
                            ?.takeIf { id -> id == selected && visible.any { event -> event.id == id } }
                        current.copy(
                            catalog = catalog,
                            selectedEventId = selected,
                            detailsEventId = stableDetails,
                            eventWindowStart = nextEventWindowStart(
                                events = visible,
                                selectedEventId = selected,
                                currentStart = current.eventWindowStart
                            ),
                            catalogRefreshRequired = false
                        )
                    }
                }
                .onFailure {
                    if (
                        requestEpoch != sessionEpoch ||
                        sequence != loadSequence ||
                        _state.value.selectedGameId != gameId
                    ) return@onFailure
                    // A failure leaves the patched catalog in place and keeps
                    // catalogRefreshRequired true, so staging stays blocked until a refresh
                    // succeeds.
                    _state.update {
                        it.copy(
                            catalogRefreshRequired = true,
                            error = "The event was staged, but its catalog could not be refreshed. Refresh before adding another event."
                        )
                    }
                }
        }
    }
}
