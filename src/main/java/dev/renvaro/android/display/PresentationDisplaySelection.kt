/*
 * Pure decision helpers for a secondary presentation: choosing one display id from candidates,
 * matching a host and candidate size pair, and two boolean rules for pause and guide close. Each
 * result depends only on its arguments.
 */
package dev.renvaro.android.display

internal fun selectPresentationDisplayId(
    candidates: List<PresentationDisplayCandidate>,
    hostDisplayId: Int,
    activeDisplayId: Int?
): Int? {
    // Keeps only candidates that are available, trusted and not the host display. Example: with
    // host 0, candidate 0 is dropped, candidate 2 (available, trusted) is kept, and candidate 3
    // (unavailable) is dropped.
    val usableCandidates = candidates.filter { candidate ->
        candidate.available &&
            candidate.trustedForAutomaticPresentation &&
            candidate.displayId != hostDisplayId
    }
    // Zero or several usable candidates give null. With exactly one left, both branches below
    // yield that candidate's id.
    if (usableCandidates.size != 1) return null
    return usableCandidates
        .singleOrNull { candidate -> activeDisplayId != null && candidate.displayId == activeDisplayId }
        ?.displayId
        ?: usableCandidates.single().displayId
}

internal fun isAynThorDisplayPair(
    manufacturer: String,
    model: String,
    hostWidth: Int,
    hostHeight: Int,
    candidateWidth: Int,
    candidateHeight: Int,
    candidateRefreshRate: Float
): Boolean {
    // Orientation-independent: 1080x1920 and 1920x1080 both match (1920, 1080).
    fun fullScreenMatches(width: Int, height: Int, expectedLong: Int, expectedShort: Int): Boolean =
        maxOf(width, height) == expectedLong && minOf(width, height) == expectedShort

    // All checks must hold. The manufacturer must equal AYN after trimming, ignoring case, and the
    // model must contain Thor. The refresh rate must lie in 55 to 65 inclusive, so 60.0 passes and
    // 66.0 fails.
    return manufacturer.trim().equals("AYN", ignoreCase = true) &&
        model.contains("Thor", ignoreCase = true) &&
        fullScreenMatches(hostWidth, hostHeight, 1920, 1080) &&
        fullScreenMatches(candidateWidth, candidateHeight, 1240, 1080) &&
        candidateRefreshRate in 55f..65f
}

/**
 * The presentation is kept across pause only when both flags are true.
 */
internal fun retainSecondaryPresentationOnPause(
    signedIn: Boolean,
    guideLowerDisplayOnly: Boolean
): Boolean = signedIn && guideLowerDisplayOnly

/**
 * After the guide closes, the secondary presentation is dismissed only while the primary
 * activity is not resumed.
 */
internal fun dismissSecondaryPresentationAfterGuideClose(
    primaryActivityResumed: Boolean
): Boolean = !primaryActivityResumed
