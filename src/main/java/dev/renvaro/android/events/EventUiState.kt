/*
 * Holds one immutable snapshot of the events screen: the game list and selection, the event
 * catalog and selection, controller focus, search, loading and staging flags, staged event keys,
 * and notice and error messages. Computed properties resolve the chosen game and event, falling
 * back to the first entry, and report whether a modal or a checkpoint restore is active.
 */
package dev.renvaro.android.events

import dev.renvaro.android.network.EventCatalog
import dev.renvaro.android.network.EventDistribution
import dev.renvaro.android.network.PcBatchKind
import dev.renvaro.android.network.PcGame
import dev.renvaro.android.network.PcPendingBatch
import dev.renvaro.android.network.StageEventResult

data class EventUiState(
    val games: List<PcGame> = emptyList(),
    val pendingBatch: PcPendingBatch? = null,
    val selectedGameId: String? = null,
    val catalog: EventCatalog? = null,
    val selectedEventId: String? = null,
    val controllerZone: EventControllerZone = EventControllerZone.EVENTS,
    val detailsEventId: String? = null,
    val eventWindowStart: Int = 0,
    val query: String = "",
    val searchOpen: Boolean = false,
    val loading: Boolean = false,
    val staging: Boolean = false,
    val pendingDirectEventId: String? = null,
    val stagedEventKeys: Set<String> = emptySet(),
    val stagedChanges: Boolean = false,
    val catalogRefreshRequired: Boolean = false,
    val lastStageResult: StageEventResult? = null,
    val notice: String? = null,
    val error: String? = null
) {
    /**
     * Falls back to the first game when selectedGameId is null or matches nothing; null only when
     * games is empty.
     */
    val selectedGame: PcGame?
        get() = games.firstOrNull { it.id == selectedGameId } ?: games.firstOrNull()

    /**
     * Uses the same fallback for events; null when there is no catalog or it has no events.
     */
    val selectedEvent: EventDistribution?
        get() = catalog?.events?.firstOrNull { it.id == selectedEventId }
            ?: catalog?.events?.firstOrNull()

    /**
     * Has no fallback, so an id that matches no event gives null.
     */
    val detailsEvent: EventDistribution?
        get() = catalog?.events?.firstOrNull { it.id == detailsEventId }

    /**
     * True while a direct-event prompt, the details view or search is open.
     */
    val controllerModalActive: Boolean
        get() = pendingDirectEventId != null || detailsEventId != null || searchOpen

    /**
     * True when the pending batch is a checkpoint restore or names a restore checkpoint; false
     * when no batch is pending.
     */
    val restoreBlocksEvents: Boolean
        get() = pendingBatch?.kind == PcBatchKind.CHECKPOINT_RESTORE ||
            pendingBatch?.restoreCheckpointId != null
}
