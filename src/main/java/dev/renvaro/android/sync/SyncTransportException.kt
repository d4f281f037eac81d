/*
 * Wraps a network failure, keeping its cause and falling back to a fixed message.
 */
package dev.renvaro.android.sync

class SyncTransportException(
    cause: Throwable,
) : Exception(cause.message ?: "Network connection failed", cause)
