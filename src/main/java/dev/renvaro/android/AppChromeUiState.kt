package dev.renvaro.android

data class AppChromeUiState(
    val menuOpen: Boolean = false,
    val helpOpen: Boolean = false,
) {
    /**
     * True when either overlay is open; both flags may be true together.
     */
    val modalOpen: Boolean get() = menuOpen || helpOpen
}
