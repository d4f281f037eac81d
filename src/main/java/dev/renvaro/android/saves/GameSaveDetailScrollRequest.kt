/*
 * Requests with the same direction differ by sequence, so each compares unequal.
 */
package dev.renvaro.android.saves

data class GameSaveDetailScrollRequest(
    val sequence: Long,
    val direction: Int,
)
