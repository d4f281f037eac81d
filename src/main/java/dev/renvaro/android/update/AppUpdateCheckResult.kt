/*
 * Pairs an outcome with whether it came from a new fetch; availableRelease also returns a release
 * remembered through a failed check.
 */
package dev.renvaro.android.update

internal data class AppUpdateCheckResult(
    val outcome: AppUpdateCheckOutcome,
    val checkedNow: Boolean,
) {
    val availableRelease: AndroidRelease?
        get() = when (outcome) {
            is AppUpdateCheckOutcome.Available -> outcome.release
            is AppUpdateCheckOutcome.Unavailable -> outcome.knownAvailable
            AppUpdateCheckOutcome.Current -> null
        }
}
