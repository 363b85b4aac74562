package com.telriro.anindo.ui.screens.library

class DownloadNullKeyLambda : (Any?) -> Any? {
    /**
     * Every item gets null; INSTANCE is the one shared object.
     */
    override fun invoke(p1: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = DownloadNullKeyLambda()
    }
}
