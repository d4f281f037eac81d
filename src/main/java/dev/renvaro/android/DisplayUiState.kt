/*
 * Derives which screen, if any, is in the foreground from one route string. Each flag is true only
 * when signed in, not blocked, and the route equals that flag's own value, so at most one flag is
 * true at a time.
 */
package dev.renvaro.android

/**
 * The current route and the flags that decide which surface counts as foreground.
 */
data class DisplayUiState(
    val route: String? = null,
    val blocked: Boolean = true,
    val signedIn: Boolean = false
) {
    val workspaceForeground: Boolean
        get() = signedIn && route == "workspace" && !blocked

    val gameSavesForeground: Boolean
        get() = signedIn && route == "games" && !blocked

    val eventsForeground: Boolean
        get() = signedIn && route == "events" && !blocked

    val nationalDexForeground: Boolean
        get() = signedIn && route == "pokedex" && !blocked

    val guidesForeground: Boolean
        get() = signedIn && route == "guide" && !blocked

    val backupsForeground: Boolean
        get() = signedIn && route == "backups" && !blocked

    val settingsForeground: Boolean
        get() = signedIn && route == "settings" && !blocked
}
