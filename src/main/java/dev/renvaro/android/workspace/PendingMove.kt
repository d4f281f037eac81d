/*
 * Describes a carry from a source to a drop target, with display text.
 */
package dev.renvaro.android.workspace

data class PendingMove(
    val source: CarrySource,
    val target: DropTarget,
    val title: String,
    val description: String,
    val immediate: Boolean = false,
)
