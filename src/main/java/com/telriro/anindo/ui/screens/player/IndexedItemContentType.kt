package com.telriro.anindo.ui.screens.player

/**
 * Adapts items to an index-based content-type lookup that always yields null.
 */
class IndexedItemContentType(
    val items: List<*>
) : (Int) -> Any? {
    // No content type is used; the item is still read so a bad index fails here.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
