/*
 * Wraps the store's direct-confirmation cancel step as a no-argument callback object.
 */
package dev.renvaro.android.events

private class CancelDirectConfirmation(
    private val store: EventStore
) : () -> Unit {
    override fun invoke() {
        store.cancelDirectConfirmation()
    }
}
