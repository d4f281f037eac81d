/*
 * Pairs a confirmed flag with an optional source of type T, null by default.
 */
package dev.renvaro.android.display

internal data class ThorDisplayHandoffConfirmation<out T>(
    val confirmed: Boolean,
    val sourceToFinish: T? = null,
)
