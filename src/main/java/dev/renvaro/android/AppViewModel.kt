package dev.renvaro.android

/**
 * 6 h = 21,600,000 ms; the pre-sync check below allows only 15 min = 900,000 ms.
 */
private const val FOREGROUND_UPDATE_CHECK_MAX_AGE_MS = 6L * 60L * 60L * 1_000L
private const val PRE_SYNC_UPDATE_CHECK_MAX_AGE_MS = 15L * 60L * 1_000L
