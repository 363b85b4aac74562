package com.telriro.anindo.ui.screens.player

/** Maps a lazy list index to the content type of the item at that index. */
@Suppress("unused")
private class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>):
    (Int) -> Any? {
    /**
     * i must be a valid index into items; null results pass through.
     */
    override operator fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
