/*
 * Four workspace layout options, visible only inside this module.
 */
package dev.renvaro.android.workspace

internal enum class WorkspaceLayout {
    SINGLE_PANE,
    SIDE_BY_SIDE,
    STACKED,
    PRESENTATION,
}
