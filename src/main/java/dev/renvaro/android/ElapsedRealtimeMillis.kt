/*
 * Supplies milliseconds since boot, a clock that never goes backward, as a plain () -> Long.
 */
package dev.renvaro.android

import android.os.SystemClock

internal object ElapsedRealtimeMillis : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
