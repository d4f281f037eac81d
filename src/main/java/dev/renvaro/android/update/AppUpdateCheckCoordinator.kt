/*
 * Runs update checks one at a time under a mutex and caches the last outcome, so callers get the
 * stored result while it is young enough. A caller that waited behind another's check takes that
 * result directly. Failed checks are reused for at most a minute and keep the last newer release
 * seen.
 */
package dev.renvaro.android.update

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cap, in milliseconds, on how long an Unavailable outcome is reused.
 */
private const val FAILED_CHECK_MAX_AGE_MS = 60_000L

internal class AppUpdateCheckCoordinator(
    private val currentVersionCode: Int,
    private val latestRelease: suspend () -> AndroidRelease,
    private val nowElapsedMs: () -> Long,
) {
    private val mutex = Mutex()
    // Incremented after every completed check, successful or not.
    @Volatile private var completedGeneration = 0L
    private var lastAttemptElapsedMs: Long? = null
    private var cachedOutcome: AppUpdateCheckOutcome? = null
    private var knownAvailable: AndroidRelease? = null

    suspend fun check(
        maxAgeMs: Long,
        force: Boolean = false,
    ): AppUpdateCheckResult {
        require(maxAgeMs >= 0) { "Update-check max age cannot be negative." }

        // Read before locking so a check finished during the wait is caught, e.g. 3 read here but
        // 4 once the lock is held.
        val observedGeneration = completedGeneration
        mutex.withLock {
            // Another caller completed a check while this one waited for the lock; reuse its result.
            if (completedGeneration != observedGeneration) {
                return AppUpdateCheckResult(checkNotNull(cachedOutcome), checkedNow = false)
            }

            val now = nowElapsedMs()
            val previousAttempt = lastAttemptElapsedMs
            // With maxAgeMs 300000 and a cached failure, the limit drops to 60000, so failures are
            // retried sooner.
            val effectiveMaxAgeMs = if (cachedOutcome is AppUpdateCheckOutcome.Unavailable) {
                minOf(maxAgeMs, FAILED_CHECK_MAX_AGE_MS)
            } else {
                maxAgeMs
            }
            // A clock reading earlier than the last attempt counts as stale, not fresh.
            val freshEnough =
                previousAttempt != null &&
                    now >= previousAttempt &&
                    now - previousAttempt < effectiveMaxAgeMs
            cachedOutcome?.takeIf { !force && freshEnough }?.let {
                return AppUpdateCheckResult(outcome = it, checkedNow = false)
            }

            val outcome = try {
                val release = latestRelease()
                if (isNewerAndroidRelease(currentVersionCode, release)) {
                    knownAvailable = release
                    AppUpdateCheckOutcome.Available(release)
                } else {
                    knownAvailable = null
                    AppUpdateCheckOutcome.Current
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                AppUpdateCheckOutcome.Unavailable(
                    error = cause,
                    knownAvailable = knownAvailable,
                )
            }
            // The clock is read again so age counts from when the fetch finished.
            lastAttemptElapsedMs = nowElapsedMs()
            cachedOutcome = outcome
            completedGeneration += 1
            return AppUpdateCheckResult(outcome = outcome, checkedNow = true)
        }
    }
}
