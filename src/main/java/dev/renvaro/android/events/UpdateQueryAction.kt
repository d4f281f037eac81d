/*
 * Forwards each query string it receives to the store's updateQuery.
 */
package dev.renvaro.android.events

private class UpdateQueryAction(private val store: EventStore) : (String) -> Unit {
    override fun invoke(query: String): Unit = store.updateQuery(query)
}
