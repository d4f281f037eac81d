/*
 * Callable wrapper whose invocation asks the wrapped EventStore to refresh.
 */
package dev.renvaro.android.events

private class EventsHeaderRefreshRef(internal val receiver: EventStore) : () -> Unit {
    override fun invoke(): Unit = receiver.refresh()
}
