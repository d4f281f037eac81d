/*
 * Quick actions; selectedQuickActionIndex indexes them in declaration order.
 */
package dev.renvaro.android.saves

enum class GameSaveQuickAction {
    ADD_GAME,
    BACKUPS,
    SETTINGS,
    SYNC_ALL,
}
