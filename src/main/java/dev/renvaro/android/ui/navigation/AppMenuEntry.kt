/*
 * Holds one menu row's label, icon and action; rows start enabled with no destination.
 */
package dev.renvaro.android.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AppMenuEntry(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val target: AppMenuTarget,
    val enabled: Boolean = true,
    val destination: AppDestination? = null,
)
