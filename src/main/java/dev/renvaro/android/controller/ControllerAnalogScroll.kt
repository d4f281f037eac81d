package dev.renvaro.android.controller

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Thread-safe normalized vertical analog scroll intent, owned by the most recent claimant. */
class ControllerAnalogScroll {
    /**
     * Used as a stack compared by identity; the last entry is the active owner.
     */
    private val owners = mutableListOf<Any>()
    private val _verticalAxis = MutableStateFlow(0f)
    private val _ownershipEpoch = MutableStateFlow(0L)

    val verticalAxis: StateFlow<Float> = _verticalAxis.asStateFlow()
    internal val ownershipEpoch: StateFlow<Long> = _ownershipEpoch.asStateFlow()
    val hasVerticalOwner: Boolean
        @Synchronized get() = owners.isNotEmpty()

    @Synchronized
    fun claimVertical(owner: Any) {
        // Removing first moves a re-claiming owner to the top without leaving duplicates.
        owners.removeAll { it === owner }
        owners.add(owner)
        advanceOwnershipEpoch()
    }

    @Synchronized
    fun releaseVertical(owner: Any) {
        // The epoch only advances when the owner was actually present.
        if (owners.removeAll { it === owner }) {
            advanceOwnershipEpoch()
        }
        // With no owner left, the axis drops to zero so scrolling cannot continue unowned.
        if (owners.isEmpty()) {
            stop()
        }
    }

    @Synchronized
    fun isActiveVerticalOwner(owner: Any): Boolean {
        return owners.lastOrNull() === owner
    }

    @Synchronized
    fun updateVertical(rawAxis: Float) {
        // The axis is only forwarded while some scroll region has claimed it.
        _verticalAxis.value = if (owners.isEmpty()) 0f else normalizeControllerAnalogScrollAxis(rawAxis)
    }

    fun stop() {
        _verticalAxis.value = 0f
    }

    private fun advanceOwnershipEpoch() {
        // Wraps to zero instead of overflowing into negative values.
        _ownershipEpoch.value = if (_ownershipEpoch.value == Long.MAX_VALUE) 0L
            else _ownershipEpoch.value + 1L
    }
}
