/*
 * Lists the six kinds of action an AppMenuEntry can point to.
 */
package dev.renvaro.android.ui.navigation

internal enum class AppMenuTarget { SYNC, CANCEL_PENDING, DESTINATION, SWAP_SCREENS, RECONNECT, HELP }
