/*
 * Tracks which overlays are open; modalOpen is true while either one is.
 */
package dev.renvaro.android

data class AppChromeUiState(
    val appMenuOpen: Boolean = false,
    val controllerHelpVisible: Boolean = false,
) {
    val modalOpen: Boolean get() = appMenuOpen || controllerHelpVisible
}
