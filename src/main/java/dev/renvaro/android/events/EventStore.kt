package dev.renvaro.android.events

import dev.renvaro.android.network.EventDeliveryMethod
import dev.renvaro.android.network.EventDistribution

internal const val EVENT_ROWS_PER_SCREEN = 5

internal fun visibleEvents(state: EventUiState): List<EventDistribution> {
    // A blank or whitespace-only query keeps every event; matching ignores case because both sides
    // are lowercased.
    val needle = state.query.trim().lowercase()
    val events = state.catalog?.events ?: emptyList()
    return events.filter { event ->
        needle.isEmpty() || eventSearchText(event).contains(needle)
    }
}

internal fun dualEventWindow(
    events: List<EventDistribution>,
    selectedEventId: String?,
    rowsPerScreen: Int = EVENT_ROWS_PER_SCREEN,
    windowStart: Int? = null,
): DualEventWindow {
    require(rowsPerScreen > 0) { "Rows per screen must be positive." }
    // Long avoids Int overflow in the doubled count; 5 rows give a 10-event pair.
    val pairSize = rowsPerScreen * 2L
    // An absent or null selection yields -1, treated as the first event.
    val selectedIndex = events.indexOfFirst { it.id == selectedEventId }.coerceAtLeast(0)
    // Without a prior start, snap to the pair containing the selection: index 13 with pair 10
    // starts at 10.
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
    if (eventCount == 0) return 0
    // Keeps the last window full when possible; 14 events with pair 10 cap the start at 4.
    val maxStart = (eventCount - pairSize).coerceAtLeast(0)
    val currentEventStart = currentStart.toLong().coerceIn(0, maxStart)
    val nextEventStart = when {
        selectedIndex.toLong() < currentEventStart -> selectedIndex.toLong()
        // Scroll so the selection becomes the last row: index 12 with pair 10 gives start 3.
        selectedIndex.toLong() >= currentEventStart + pairSize -> selectedIndex.toLong() - pairSize + 1
        else -> currentEventStart
    }
    return nextEventStart.coerceIn(0, maxStart).toInt()
}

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
 * The first matching rule wins, so their order sets which reason shows; null allows staging.
 */
internal fun EventUiState.stageBlockedReason(event: EventDistribution): String? = when {
    staging -> "Another event is already being prepared."
    restoreBlocksEvents -> "Apply or cancel the staged backup restore before adding an event."
    catalogRefreshRequired -> "Refresh this event catalog before staging another event."
    "${selectedGame?.id}:${event.id}" in stagedEventKeys -> "This event is already staged for Sync All."
    !event.canStage -> event.blockedReason ?: "This event is unavailable for the selected save."
    event.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON &&
        (catalog?.destinationBox == null || catalog?.destinationSlot == null) ->
        "No writable empty Box slot is available. Free a slot, sync, and refresh Events."
    else -> null
}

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
