package dev.renvaro.android

import kotlinx.coroutines.delay

/** Checks for updates once an hour without installing them. */
internal suspend fun MainActivity.runContinuousUpdateChecks() {
    // Runs until the calling coroutine is cancelled. Each delay is a point where cancellation can
    // stop it.
    while (true) {
        // One hour
        delay(CONTINUOUS_UPDATE_CHECK_INTERVAL_MS)
        model.checkForUpdates(false)
    }
}
