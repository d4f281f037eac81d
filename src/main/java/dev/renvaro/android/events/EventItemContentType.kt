/*
 * Turns an item-based content-type function into an index lookup over items.
 */
package dev.renvaro.android.events

private class EventItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
