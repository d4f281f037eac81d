package dev.renvaro.android.ui.guide

import dev.renvaro.android.guide.GuideStore

// Action bound to a GuideStore method.
internal class SelectGuideLocationAction(private val store: GuideStore) : Function1<String, Unit> {
    /**
     * Passes the location id through unchanged, matching the list's id-based selection.
     */
    override operator fun invoke(locationId: String) {
        store.selectLocation(locationId)
    }
}
