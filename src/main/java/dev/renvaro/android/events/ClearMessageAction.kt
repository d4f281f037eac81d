/*
 * Callable object that, when invoked, asks the store to clear its message.
 */
package dev.renvaro.android.events

private class ClearMessageAction(private val store: EventStore) : () -> Unit {
    override fun invoke(): Unit = store.clearMessage()
}
