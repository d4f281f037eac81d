package dev.renvaro.android.ui.guide

import dev.renvaro.android.guide.GuideStore

// Action bound to a GuideStore method.
internal class RefreshGuideStoreAction(private val store: GuideStore) : Function0<Unit> {
    /**
     * Forwards straight to the store's refresh; keeps no state.
     */
    override operator fun invoke() {
        store.refresh()
    }
}
