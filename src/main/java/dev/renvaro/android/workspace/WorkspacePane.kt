package dev.renvaro.android.workspace

/**
 * WorkspaceCursor defaults to GAME, not the first constant CLOUD.
 */
internal enum class WorkspacePane {
    CLOUD,
    GAME,
}
