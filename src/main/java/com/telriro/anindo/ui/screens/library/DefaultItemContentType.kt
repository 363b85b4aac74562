/*
 * Shared content-type function that returns null for any item it is given.
 */
package com.telriro.anindo.ui.screens.library

class DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = DefaultItemContentType()
    }
}
