/*
 * Applies contentType to the item at a given index; an index outside items throws.
 */
package com.telriro.anindo.ui.screens.details

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
