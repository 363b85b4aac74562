/*
 * Wraps a per-item key function as a lookup by list index.
 */
package com.telriro.anindo.ui.screens.player

private class PlayerScreenItemKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
