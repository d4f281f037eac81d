/*
 * Callable object that, when invoked, asks the store to close the search.
 */
package dev.renvaro.android.events

private class CloseSearchAction(private val store: EventStore) : () -> Unit {
    override fun invoke(): Unit = store.closeSearch()
}
