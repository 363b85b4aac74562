package com.telriro.anindo.ui.screens.player

/**
 * Adapts an index-only key lookup by passing both the index and the item to key (a per-episode key
 * included, with items the episodes).
 */
class IndexedItemKey<T>(
    val key: (Int, T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    /**
     * Adapts a per-episode key to the index-only form; index must be within items.
     * An index outside items throws here.
     */
    override fun invoke(index: Int): Any? =
        key.invoke(index, items[index])
}
