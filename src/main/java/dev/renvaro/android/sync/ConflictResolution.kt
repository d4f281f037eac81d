/*
 * Conflict outcomes: abort the sync, take the cloud copy, or keep the local one.
 */
package dev.renvaro.android.sync

enum class ConflictResolution { ABORT, USE_CLOUD, USE_LOCAL }
