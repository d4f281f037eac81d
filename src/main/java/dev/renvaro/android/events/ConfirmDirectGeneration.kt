/*
 * Wraps the store's direct-generation confirm step as a no-argument callback object.
 */
package dev.renvaro.android.events

private class ConfirmDirectGeneration(
    private val store: EventStore
) : () -> Unit {
    override fun invoke() {
        store.confirmDirectGeneration()
    }
}
