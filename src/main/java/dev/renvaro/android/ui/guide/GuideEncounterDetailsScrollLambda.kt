/*
 * Builds a coroutine block that animates a scroll by a relative distance.
 */
package dev.renvaro.android.ui.guide

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/**
 * A negative distance scrolls back.
 */
internal fun GuideEncounterDetailsScrollLambda(
    scrollState: ScrollState,
    distance: Float,
): suspend CoroutineScope.() -> Unit = {
    scrollState.animateScrollTo((scrollState.value + distance).toInt())
}
