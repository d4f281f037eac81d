/*
 * One screenful of events, split into upper and lower halves, with its start index.
 */
package dev.renvaro.android.events

import dev.renvaro.android.network.EventDistribution

internal data class DualEventWindow(
    val startIndex: Int,
    val upper: List<EventDistribution>,
    val lower: List<EventDistribution>,
)
