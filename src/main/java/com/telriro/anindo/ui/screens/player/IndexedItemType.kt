package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.Episode

private class IndexedItemType(
    private val items: List<Episode>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, as in IndexedItemKey.
        items[index]
        // No content type is used for episode items
        return null
    }
}
