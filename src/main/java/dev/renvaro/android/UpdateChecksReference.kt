package dev.renvaro.android

import dev.renvaro.android.update.AppUpdateRepository

// Bound reference used as the release source for update checks.
internal fun updateChecksSource(repository: AppUpdateRepository) = repository::latestRelease
