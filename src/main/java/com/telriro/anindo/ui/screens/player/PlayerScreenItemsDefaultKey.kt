package com.telriro.anindo.ui.screens.player

// Default per-item function of a lazy `items` call: yields null for every item
class PlayerScreenItemsDefaultKey() : (Any?) -> Any? {
    /**
     * Returns null whatever the item is, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
