package dev.renvaro.android.ui.guide

import dev.renvaro.android.guide.GuideStore

// Action bound to a GuideStore method.
internal class ClearGuideStoreErrorAction(private val store: GuideStore) : Function0<Unit> {
    /**
     * Forwards to clearError on the bound store; holds no state.
     */
    override operator fun invoke() {
        store.clearError()
    }
}
