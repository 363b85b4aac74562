package com.telriro.anindo.ui.screens.library

/**
 * Maps every item to null, whatever is passed in.
 */
class HistoryNullKeyLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = HistoryNullKeyLambda()
    }
}
