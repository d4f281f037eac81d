/*
 * Maps a list position to a content type; it reads that entry, then always returns null.
 */
package dev.renvaro.android.events

import dev.renvaro.android.network.PcGame

private class IndexedItemContentType(
    private val items: List<PcGame>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
