/*
 * Three results of one update check; a failure keeps its error and any newer release seen earlier.
 */
package dev.renvaro.android.update

internal sealed interface AppUpdateCheckOutcome {
    data object Current : AppUpdateCheckOutcome

    data class Available(val release: AndroidRelease) : AppUpdateCheckOutcome

    data class Unavailable(
        val error: Exception,
        val knownAvailable: AndroidRelease? = null,
    ) : AppUpdateCheckOutcome
}
