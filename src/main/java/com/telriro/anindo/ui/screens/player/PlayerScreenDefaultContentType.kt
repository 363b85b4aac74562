/*
 * Content-type lambda for lazy lists that puts every item in one type.
 */
package com.telriro.anindo.ui.screens.player

/**
 * Maps every item to null, whatever its value.
 */
private object PlayerScreenDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
