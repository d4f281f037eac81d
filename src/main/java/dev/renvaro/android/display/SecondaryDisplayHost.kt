/*
 * Keeps at most one Compose presentation on a secondary display in step with the system's
 * presentation displays, with all state handled on the main thread. The public start, stop and
 * forceReconcile calls move onto the main looper. Start and each display-listener callback
 * schedule a burst of delayed reconcile passes, and a generation counter makes a newer burst or a
 * stop cancel older ones. Each pass takes a host snapshot, builds candidates, picks a target
 * through selectPresentationDisplayId and checks the host snapshot again before it dismisses,
 * keeps or replaces the presentation. The active flow and onActiveChanged follow whether a
 * presentation is showing, and errors go to onFailure.
 */
package dev.renvaro.android.display

import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class SecondaryDisplayHost(
    private val activity: ComponentActivity,
    private val content: @Composable (SecondaryDisplayInfo) -> Unit,
    private val onActiveChanged: (Boolean) -> Unit = {},
    private val onFailure: (Throwable) -> Unit = {},
) : DisplayManager.DisplayListener, AutoCloseable {

    // Used both for display-listener delivery and for the delayed passes; pending passes are not
    // removed on stop, and the started and generation checks turn them into no-ops.
    private val mainHandler = Handler(Looper.getMainLooper())
    // getSystemService may return null, so every use checks for null.
    private val displayManager = activity.getSystemService(DisplayManager::class.java)
    // Starts false and changes only through updateActive, which drops repeated values.
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    private var presentation: SecondaryComposePresentation? = null
    private var listenerRegistered = false
    private var started = false
    // Raised by every scheduled burst and every stop; a posted pass runs only while its captured
    // value still matches.
    private var reconcileGeneration = 0L

    fun start() {
        onMainThread { startOnMainThread() }
    }

    // Schedules a new burst when already started; otherwise it does the same as start.
    fun forceReconcile() {
        onMainThread {
            if (started) {
                scheduleTransitionReconcile()
            } else {
                startOnMainThread()
            }
        }
    }

    fun stop() {
        onMainThread { stopOnMainThread() }
    }

    override fun close() {
        stop()
    }

    override fun onDisplayAdded(displayId: Int) {
        scheduleTransitionReconcile()
    }

    override fun onDisplayRemoved(displayId: Int) {
        scheduleTransitionReconcile()
    }

    override fun onDisplayChanged(displayId: Int) {
        scheduleTransitionReconcile()
    }

    // started is set before the null check, so a missing DisplayManager leaves the host started
    // with no listener, and a failed registration still schedules passes.
    private fun startOnMainThread() {
        if (started) return
        started = true
        val manager = displayManager
        if (manager == null) {
            reportFailure(IllegalStateException("Android display management is unavailable."))
            return
        }
        try {
            manager.registerDisplayListener(this, mainHandler)
            listenerRegistered = true
        } catch (error: RuntimeException) {
            reportFailure(error)
        }
        scheduleTransitionReconcile()
    }

    private fun stopOnMainThread() {
        // Returns early only when the host is neither started nor holding a presentation.
        if (!started && presentation == null) return
        started = false
        // Invalidates every pass already posted by scheduleTransitionReconcile.
        reconcileGeneration += 1L
        if (listenerRegistered) {
            try {
                displayManager?.unregisterDisplayListener(this)
            } catch (error: RuntimeException) {
                reportFailure(error)
            } finally {
                // Cleared even when unregistering throws, so a later stop does not try again.
                listenerRegistered = false
            }
        }
        dismissPresentation()
    }

    private fun reconcileDisplays() {
        if (!started) return
        val manager = displayManager ?: return
        // A missing host display or mode ends the pass quietly.
        val initialHostSnapshot = hostSnapshot() ?: return
        val categoryDisplays = try {
            manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).toList()
        } catch (error: RuntimeException) {
            reportFailure(error)
            return
        }
        val currentDisplayId = presentation?.display?.displayId
        // A candidate is available only if it is valid, on, flagged for presentation and not
        // private; it is trusted only when its mode is readable and the pair check passes on host
        // and candidate physical size and refresh rate.
        val candidates = categoryDisplays.map { display ->
            val mode = try {
                display.mode
            } catch (error: RuntimeException) {
                reportFailure(error)
                null
            }
            PresentationDisplayCandidate(
                displayId = display.displayId,
                available = display.isValid &&
                    display.state == Display.STATE_ON &&
                    display.flags and Display.FLAG_PRESENTATION != 0 &&
                    display.flags and Display.FLAG_PRIVATE == 0,
                trustedForAutomaticPresentation = mode != null && isAynThorDisplayPair(
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    hostWidth = initialHostSnapshot.width,
                    hostHeight = initialHostSnapshot.height,
                    candidateWidth = mode.physicalWidth,
                    candidateHeight = mode.physicalHeight,
                    candidateRefreshRate = mode.refreshRate,
                ),
            )
        }
        val selectedDisplayId = selectPresentationDisplayId(
            candidates = candidates,
            hostDisplayId = initialHostSnapshot.displayId,
            activeDisplayId = currentDisplayId,
        )
        // Skip this pass if the host display changed while the candidates were being evaluated.
        val finalHostSnapshot = hostSnapshot() ?: return
        // Example: with the host on display 0 and an unchanged snapshot, selecting 0 fails the
        // check and selecting 2 passes.
        if (!presentationSnapshotIsStable(
                initial = initialHostSnapshot,
                latest = finalHostSnapshot,
                selectedDisplayId = selectedDisplayId,
            )
        ) {
            return
        }
        // null dismisses, a match with the current id keeps the presentation, and any other id is
        // checked again for validity and state before replacement.
        when (selectedDisplayId) {
            null -> dismissPresentation()
            currentDisplayId -> Unit
            else -> {
                val display = categoryDisplays.firstOrNull { it.displayId == selectedDisplayId }
                if (display == null || !display.isValid || display.state != Display.STATE_ON) return
                dismissPresentation()
                showPresentation(display)
            }
        }
    }

    private fun scheduleTransitionReconcile() {
        if (!started) return
        // Only the passes of the latest generation run; older scheduled passes are ignored.
        val generation = ++reconcileGeneration
        // Example: an event at time t posts passes at t, t+120, t+350, t+750 and t+1250; a second
        // event at t+200 raises the generation, so the last three passes of the first burst do
        // nothing.
        TRANSITION_RECONCILE_DELAYS_MS.forEach { delayMs ->
            mainHandler.postDelayed({
                if (started && generation == reconcileGeneration) {
                    reconcileDisplays()
                }
            }, delayMs)
        }
    }

    private fun showPresentation(display: Display) {
        if (!started) return
        val info = SecondaryDisplayInfo(display.displayId, display.name)
        val next = SecondaryComposePresentation(activity, display, info, content)
        // Assigned before show so the dismiss listener's identity check can match it.
        presentation = next
        next.setOnDismissListener {
            // The identity check ignores dismissals of a presentation that has already been
            // replaced.
            if (presentation === next) {
                presentation = null
                updateActive(false)
            }
        }
        try {
            next.show()
            // show can return without the presentation showing; that case counts as inactive.
            if (next.isShowing) {
                updateActive(true)
            } else {
                presentation = null
                updateActive(false)
            }
        } catch (error: RuntimeException) {
            if (presentation === next) presentation = null
            // Errors from this dismiss are ignored so that only the original error is reported.
            runCatching { next.dismiss() }
            updateActive(false)
            reportFailure(error)
        }
    }

    private fun dismissPresentation() {
        // With nothing showing, active is still forced to false.
        val current = presentation ?: run {
            updateActive(false)
            return
        }
        presentation = null
        runCatching {
            current.dismiss()
        }.onFailure(::reportFailure)
        updateActive(false)
    }

    private fun hostSnapshot(): PresentationHostSnapshot? {
        return try {
            // API 30 and later read the activity's display, older levels the default display; a
            // missing display or mode gives null.
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display
            } else {
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay
            } ?: return null
            val mode = display.mode ?: return null
            PresentationHostSnapshot(
                displayId = display.displayId,
                width = mode.physicalWidth,
                height = mode.physicalHeight,
                refreshRate = mode.refreshRate,
            )
        } catch (error: RuntimeException) {
            reportFailure(error)
            null
        }
    }
    private fun updateActive(value: Boolean) {
        if (_active.value == value) return
        _active.value = value
        // Runs after the flow update, and exceptions from the callback go to reportFailure.
        runCatching { onActiveChanged(value) }
            .onFailure(::reportFailure)
    }

    private fun reportFailure(error: Throwable) {
        // Exceptions thrown by onFailure itself are swallowed, so reporting never throws.
        runCatching { onFailure(error) }
    }

    private fun onMainThread(block: () -> Unit) {
        // Runs inline on the main looper; from other threads it is posted, so the calls run later
        // in the order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    private companion object {
        /**
         * Delays in milliseconds for one burst: five passes over 1.25 seconds.
         */
        val TRANSITION_RECONCILE_DELAYS_MS = longArrayOf(0L, 120L, 350L, 750L, 1_250L)
    }
}

/**
 * True only if the host snapshot did not change and the selected display is either null or not the
 * host's own display.
 */
internal fun presentationSnapshotIsStable(
    initial: PresentationHostSnapshot,
    latest: PresentationHostSnapshot,
    selectedDisplayId: Int?,
): Boolean = initial == latest &&
    (selectedDisplayId == null || selectedDisplayId != latest.displayId)
