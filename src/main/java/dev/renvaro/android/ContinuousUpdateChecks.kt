package dev.renvaro.android

import kotlinx.coroutines.delay

/** Checks for updates once an hour without installing them. */
private suspend fun MainActivity.runContinuousUpdateChecks() {
    // Runs until the calling coroutine is cancelled. Each delay is a point where cancellation can
    // stop it.
    while (true) {
        // One hour
        delay(3_600_000L)
        model.checkForUpdates(false)
    }
}
