package com.telriro.anindo.ui.screens.player

/**
 * Adapts an index-only key lookup by passing both the index and the item to key.
 */
class IndexedItemKey(
    val key: (Int, Any?) -> Any?,
    val items: List<*>
) : (Int) -> Any? {
    /**
     * An index outside items throws here.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
