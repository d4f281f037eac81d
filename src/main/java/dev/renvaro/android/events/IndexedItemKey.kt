/*
 * Adapts a two-argument key function into an index-only lookup by fetching the game at that
 * position.
 */
package dev.renvaro.android.events

import dev.renvaro.android.network.PcGame

private class IndexedItemKey(
    private val key: (Int, PcGame) -> Any,
    private val items: List<PcGame>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
