package com.telriro.anindo.ui.screens.player

// Maps a lazy-list index to the key of the item at that index
class PlayerScreenItemsKeyFn(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must be in 0 until items.size, or items[index] throws. Compose requires keys to be
     * unique.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
