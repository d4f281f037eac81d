/*
 * An immutable value pairing a text label with two integers, iv and ev.
 */
package dev.renvaro.android.ui.workspace

internal data class StatOverview(val label: String, val iv: Int, val ev: Int)
