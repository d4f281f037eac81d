/*
 * Holds at most one pending handoff under the object lock: begin replaces it with a fresh id, and
 * confirm or cancel clear it only for a matching id.
 */
package dev.renvaro.android.display

import java.lang.ref.WeakReference

/**
 * Tracks one in-flight AYN Thor handoff. Confirmation succeeds only for the
 * pending request id once the current display matches its target display.
 */
internal class ThorDisplayHandoffRegistry<T : Any> {
    /**
     * Weakly held, so a pending request never keeps the source alive.
     */
    private data class Pending<T : Any>(
        val requestId: Long,
        val source: WeakReference<T>,
        val targetDisplayId: Int,
    )

    private var nextRequestId = 1L
    private var pending: Pending<T>? = null

    @Synchronized
    fun begin(source: T, targetDisplayId: Int): Long {
        // Ids increase from 1, so ids from replaced requests never match again.
        val requestId = nextRequestId++
        pending = Pending(requestId, WeakReference(source), targetDisplayId)
        return requestId
    }

    @Synchronized
    fun confirm(
        requestId: Long,
        current: T,
        currentDisplayId: Int,
    ): ThorDisplayHandoffConfirmation<T> {
        val request = pending?.takeIf {
            it.requestId == requestId && it.targetDisplayId == currentDisplayId
        } ?: return ThorDisplayHandoffConfirmation(confirmed = false)
        pending = null
        // Null when the source was collected or is the same instance as current.
        val source = request.source.get()?.takeIf { it !== current }
        return ThorDisplayHandoffConfirmation(confirmed = true, sourceToFinish = source)
    }

    @Synchronized
    fun cancel(requestId: Long) {
        if (pending?.requestId == requestId) pending = null
    }
}
