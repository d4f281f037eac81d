/*
 * Per-game menu actions; selectedActionIndex indexes them in declaration order.
 */
package dev.renvaro.android.saves

enum class GameSaveAction {
    TOGGLE_SYNC,
    RELINK_DOCUMENT,
    UNLINK_DEVICE,
    DELETE_REGISTRATION,
    CLOSE,
}
