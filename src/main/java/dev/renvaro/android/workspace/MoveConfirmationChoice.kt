/*
 * The two answers to a move prompt: keep carrying, or stage the move.
 */
package dev.renvaro.android.workspace

enum class MoveConfirmationChoice {
    KEEP_CARRYING,
    STAGE_MOVE
}
