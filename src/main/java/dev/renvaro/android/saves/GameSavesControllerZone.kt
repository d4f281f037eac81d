/*
 * Screen zones that controller focus moves between; the UI state defaults to SAVE_LIST.
 */
package dev.renvaro.android.saves

enum class GameSavesControllerZone {
    QUICK_ACTIONS,
    SAVE_LIST,
    DETAILS,
}
