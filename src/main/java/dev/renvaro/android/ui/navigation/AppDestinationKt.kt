@file:JvmName("AppDestinationKt")

package dev.renvaro.android.ui.navigation

val childWorkflowRoutes = setOf("add", "preview", "result")

/**
 * Only exact destination routes count as root, so child routes such as "add" return false.
 */
fun isRootDestination(route: String?): Boolean = AppDestination.fromRoute(route) != null
