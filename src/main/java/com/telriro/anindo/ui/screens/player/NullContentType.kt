package com.telriro.anindo.ui.screens.player

/** Default content type for lazy list items: always null. */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every item reports the same null type.
     */
    override operator fun invoke(it: Any?) = null
}
