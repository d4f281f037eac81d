/*
 * Wraps a SyncConflictResponse in an exception whose message is the response's error text.
 */
package dev.renvaro.android.sync

internal class SyncConflictException(
    val response: SyncConflictResponse
) : Exception(response.error)
