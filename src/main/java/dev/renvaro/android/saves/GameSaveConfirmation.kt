/*
 * Pairs a game save id with the kind of confirmation awaiting an answer.
 */
package dev.renvaro.android.saves

data class GameSaveConfirmation(
    val gameSaveId: String,
    val kind: GameSaveConfirmationKind,
)
