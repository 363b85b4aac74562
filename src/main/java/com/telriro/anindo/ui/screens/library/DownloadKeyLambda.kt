package com.telriro.anindo.ui.screens.library

class DownloadKeyLambda(
    private val key: (Any?) -> Any,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any {
    /**
     * Applies key to items[index]; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
