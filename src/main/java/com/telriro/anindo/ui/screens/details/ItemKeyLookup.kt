/*
 * Gives the key of the item at a given index by applying key to it.
 */
package com.telriro.anindo.ui.screens.details

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
