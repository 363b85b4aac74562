package com.telriro.anindo.ui.screens.player

// Default per-item function of a lazy `items` call: yields null for every item
class PlayerScreenItemsDefaultContentType() : (Any?) -> Any? {
    /**
     * Returns null whatever the item is, so every item has the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
