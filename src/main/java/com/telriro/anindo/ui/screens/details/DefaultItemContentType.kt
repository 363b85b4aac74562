package com.telriro.anindo.ui.screens.details

// Default content type for list items: none.
object DefaultItemContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share a single content type.
     */
    override fun invoke(it: Any?): Any? = null
}
