package dev.renvaro.android.ui.guide

import dev.renvaro.android.guide.GuideStore

// Action bound to a GuideStore method.
internal class SetGuideMissingOnlyAction(private val store: GuideStore) : Function1<Boolean, Unit> {
    /**
     * Forwards the flag as given, without comparing to the current value.
     */
    override operator fun invoke(value: Boolean) {
        store.setMissingOnly(value)
    }
}
