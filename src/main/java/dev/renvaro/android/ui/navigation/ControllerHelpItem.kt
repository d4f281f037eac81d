/*
 * Pairs the name of a controller input with the action it performs.
 */
package dev.renvaro.android.ui.navigation

data class ControllerHelpItem(val control: String, val action: String)
