/*
 * Records the selected pane, a cloud page and slot, and a game slot; by default it selects the
 * game pane with every index at zero.
 */
package dev.renvaro.android.workspace

data class WorkspaceCursor(
    val pane: WorkspacePane = WorkspacePane.GAME,
    val cloudPage: Int = 0,
    val cloudSlot: Int = 0,
    val gameSlot: Int = 0,
)
