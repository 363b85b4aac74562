package com.telriro.anindo.ui.screens.player

// Maps a lazy-list index to the content type of the item at that index
class PlayerScreenItemsContentTypeFn(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must be in 0 until items.size, or items[index] throws. A null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
