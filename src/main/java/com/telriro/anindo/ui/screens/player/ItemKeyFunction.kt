package com.telriro.anindo.ui.screens.player

/** Maps a lazy list index to the key of the item at that index. */
@Suppress("unused")
private class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>): (Int) -> Any {
    /**
     * i must be a valid index into items, otherwise this throws.
     */
    override operator fun invoke(i: Int): Any = key.invoke(items[i])
}
