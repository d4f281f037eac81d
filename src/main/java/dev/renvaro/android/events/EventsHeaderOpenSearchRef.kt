/*
 * Callable wrapper whose invocation opens search on the wrapped EventStore.
 */
package dev.renvaro.android.events

private class EventsHeaderOpenSearchRef(internal val receiver: EventStore) : () -> Unit {
    override fun invoke(): Unit = receiver.openSearch()
}
