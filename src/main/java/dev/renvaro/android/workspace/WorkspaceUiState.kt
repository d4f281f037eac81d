/*
 * Holds one immutable snapshot of the workspace screen: loaded data, busy flags, selections,
 * cursor, carried item and any open dialog or menu. Derived properties work out the chosen game,
 * the opposite pane, whether a modal holds input, and vault boxes in display order, recomputing
 * each time they are read.
 */
package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcGame
import dev.renvaro.android.network.PcVaultBox
import dev.renvaro.android.network.PcWorkspace

data class WorkspaceUiState(
    val workspace: PcWorkspace? = null,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val mutating: Boolean = false,
    val selectedGameId: String? = null,
    val selectedBox: Int = 0,
    val selectedCloudBoxId: String? = null,
    val activePane: WorkspacePane = WorkspacePane.GAME,
    val primaryPane: WorkspacePane = WorkspacePane.CLOUD,
    val presentationActive: Boolean = false,
    val overviewVisible: Boolean = false,
    val chromeMenuOpen: Boolean = false,
    val linkedGameIds: Set<String> = emptySet(),
    val interactionBlocked: Boolean = false,
    val cursor: WorkspaceCursor = WorkspaceCursor(),
    val carry: CarrySource? = null,
    val pendingMove: PendingMove? = null,
    val moveConfirmationChoice: MoveConfirmationChoice = MoveConfirmationChoice.STAGE_MOVE,
    val actionMenu: PokemonActionMenu? = null,
    val bulkSelection: BulkSelection? = null,
    val pendingBatchCancellation: PendingBatchCancellationReview? = null,
    val releaseReview: ReleaseReview? = null,
    val relearn: RelearnUiState? = null,
    val evolution: EvolutionUiState? = null,
    val vaultBoxEditor: VaultBoxEditor? = null,
    val deleteVaultBox: PcVaultBox? = null,
    val actionLoading: Boolean = false,
    val notice: String? = null,
    val error: String? = null
) {
    /**
     * Falls back to the first game when no id is set or the id matches none, so it is null only
     * when there is no workspace or no games.
     */
    val selectedGame: PcGame?
        get() = workspace?.games?.firstOrNull { it.id == selectedGameId } ?: workspace?.games?.firstOrNull()

    /**
     * Any primary other than CLOUD yields CLOUD, so the result always differs from a CLOUD or GAME
     * primary.
     */
    val secondaryPane: WorkspacePane
        get() = if (primaryPane == WorkspacePane.CLOUD) WorkspacePane.GAME else WorkspacePane.CLOUD

    val blockingDialogActive: Boolean
        get() = pendingMove != null ||
            relearn != null ||
            evolution != null ||
            pendingBatchCancellation != null ||
            releaseReview != null ||
            vaultBoxEditor != null ||
            deleteVaultBox != null

    /**
     * Also true while the action menu is open or a bulk action index is chosen, even with no
     * blocking dialog.
     */
    val modalActive: Boolean
        get() = blockingDialogActive || actionMenu != null || bulkSelection?.selectedActionIndex != null

    /**
     * Sorts by position, then id, so boxes (b,2), (c,1), (a,1) come out as a, c, b; empty without
     * a workspace.
     */
    val orderedVaultBoxes: List<PcVaultBox>
        get() = workspace?.vaultBoxes.orEmpty().sortedWith(compareBy({ it.position }, { it.id }))

    /**
     * Null when no box's id equals selectedCloudBoxId.
     */
    val selectedVaultBox: PcVaultBox?
        get() = orderedVaultBoxes.firstOrNull { it.id == selectedCloudBoxId }
}
