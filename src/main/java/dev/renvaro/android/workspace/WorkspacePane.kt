/*
 * The two panes, cloud and game, that a WorkspaceCursor can select.
 */
package dev.renvaro.android.workspace

enum class WorkspacePane {
    CLOUD,
    GAME,
}
