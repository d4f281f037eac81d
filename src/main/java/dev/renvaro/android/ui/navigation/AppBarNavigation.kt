/*
 * Names the three navigation choices for the app bar: menu, back or close.
 */
package dev.renvaro.android.ui.navigation

enum class AppBarNavigation { MENU, BACK, CLOSE }
