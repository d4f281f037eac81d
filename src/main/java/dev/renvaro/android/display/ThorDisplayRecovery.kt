package dev.renvaro.android.display

/**
 * Identifies the AYN Thor's fixed top or lower panel from a display mode's
 * size and refresh rate. Dimension order is orientation-independent.
 */
internal fun aynThorPanelForMode(
    width: Int,
    height: Int,
    refreshRate: Float,
): AynThorPanel? {
    // NaN or infinite rates never match a panel.
    if (!refreshRate.isFinite()) return null
    val longEdge = maxOf(width, height)
    val shortEdge = minOf(width, height)
    return when {
        // The top panel matches about 60 or 120 Hz within 5 Hz, e.g. 1080x1920 at 119.9 is TOP.
        // The lower panel matches only about 60 Hz, so 1240x1080 at 120 is null.
        longEdge == 1920 &&
            shortEdge == 1080 &&
            (refreshRate in 55f..65f || refreshRate in 115f..125f) -> AynThorPanel.TOP
        longEdge == 1240 &&
            shortEdge == 1080 &&
            refreshRate in 55f..65f -> AynThorPanel.LOWER
        else -> null
    }
}

/**
 * Maps the pending handoff target and the current display to the handoff
 * progress. A pending handoff only times out on the final check.
 */
internal fun decideThorDisplayHandoff(
    pendingTargetDisplayId: Int?,
    currentDisplayId: Int,
    finalCheck: Boolean,
): ThorDisplayHandoffProgress =
    when {
        pendingTargetDisplayId == null -> ThorDisplayHandoffProgress.IDLE
        // Checked before finalCheck, so a final check that lands on the target still confirms.
        pendingTargetDisplayId == currentDisplayId ->
            ThorDisplayHandoffProgress.CONFIRMED
        finalCheck -> ThorDisplayHandoffProgress.TIMED_OUT
        else -> ThorDisplayHandoffProgress.WAITING
    }

/**
 * Evaluates only an exact two-panel AYN Thor topology: one default-display
 * top panel and one separate lower panel. Only available candidates trusted
 * for automatic placement are considered.
 */
internal fun decideThorDisplayRecovery(
    manufacturer: String,
    model: String,
    hostDisplayId: Int,
    defaultDisplayId: Int,
    candidates: List<ThorDisplayCandidate>,
): ThorDisplayRecoveryDecision {
    if (!isAynThorDevice(manufacturer, model)) return noThorDisplayRecovery()

    val eligible = candidates.filter {
        it.available && it.trustedForAutomaticPlacement
    }
    val tops = eligible.filter {
        aynThorPanelForMode(it.width, it.height, it.refreshRate) == AynThorPanel.TOP
    }
    val lowers = eligible.filter {
        aynThorPanelForMode(it.width, it.height, it.refreshRate) == AynThorPanel.LOWER
    }
    // Missing or duplicate panels give NONE rather than a guess.
    if (tops.size != 1 || lowers.size != 1) return noThorDisplayRecovery()

    val top = tops.single()
    val lower = lowers.single()
    // The top panel must be the default display.
    if (top.displayId != defaultDisplayId) return noThorDisplayRecovery()

    // A host on any other display gives NONE.
    return when (hostDisplayId) {
        top.displayId -> ThorDisplayRecoveryDecision(
            ThorDisplayRecoveryAction.FORCE_RECONCILE,
            lower.displayId,
        )
        lower.displayId -> ThorDisplayRecoveryDecision(
            ThorDisplayRecoveryAction.RELAUNCH_ON_DEFAULT_TOP,
            top.displayId,
        )
        else -> noThorDisplayRecovery()
    }
}

/**
 * The manufacturer must equal AYN after trimming, ignoring case; the model only needs to contain
 * Thor.
 */
private fun isAynThorDevice(manufacturer: String, model: String): Boolean =
    manufacturer.trim().equals("AYN", ignoreCase = true) &&
        model.contains("Thor", ignoreCase = true)

private fun noThorDisplayRecovery() =
    ThorDisplayRecoveryDecision(ThorDisplayRecoveryAction.NONE)

/**
 * A handoff starts only for a valid target, never while one is already
 * pending, and automatically at most once unless retried manually.
 */
internal fun shouldStartThorDisplayHandoff(
    manualRetry: Boolean,
    automaticAttemptAlreadyMade: Boolean,
    pendingTargetDisplayId: Int?,
    requestedTargetDisplayId: Int,
): Boolean = requestedTargetDisplayId >= 0 &&
    pendingTargetDisplayId == null &&
    (manualRetry || !automaticAttemptAlreadyMade)
