package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.Episode

private class IndexedItemKey(
    private val key: (Int, Episode) -> Any,
    private val items: List<Episode>
) : (Int) -> Any {
    /**
     * Adapts a per-episode key to the index-only form; index must be within items.
     */
    override fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
