/*
 * On dispose, closes search, details and any pending direct confirmation, then returns controller
 * focus to the EVENTS zone.
 */
package dev.renvaro.android.events

import androidx.compose.runtime.DisposableEffectResult

internal class EventsRouteDisposable(internal val store: EventStore) : DisposableEffectResult {
    override fun dispose() {
        store.closeSearch()
        store.closeDetails()
        store.cancelDirectConfirmation()
        store.focusControllerZone(EventControllerZone.EVENTS)
    }
}
