/*
 * Maps each top-level screen to a route and a title, with lookup by route string.
 */
package dev.renvaro.android.ui.navigation

enum class AppDestination(
    val route: String,
    val title: String,
) {
    MY_PC(route = "workspace", title = "My PC"),
    GAME_SAVES(route = "games", title = "Game Saves"),
    NATIONAL_DEX(route = "pokedex", title = "National Pokédex"),
    EVENTS(route = "events", title = "Events"),
    GUIDES(route = "guide", title = "Guides"),
    BACKUPS(route = "backups", title = "Backups"),
    SETTINGS(route = "settings", title = "Settings");

    companion object {
        /**
         * Equals declaration order, so moving a constant moves it in this list.
         */
        val menuOrder: List<AppDestination> = entries

        /**
         * A null or unknown route, such as "guides", yields null.
         */
        fun fromRoute(route: String?): AppDestination? = entries.firstOrNull { it.route == route }
    }
}

val childWorkflowRoutes = setOf("add", "preview", "result")

/**
 * False for child routes like "add", since no entry has that route.
 */
fun isRootDestination(route: String?): Boolean = AppDestination.fromRoute(route) != null
