/*
 * Writes error messages to Logcat under one fixed tag.
 */
package com.telriro.anindo.core.extractor

import android.util.Log

/** The app's error log, under one tag. */
object AnindoLogger {
    fun e(message: String) {
        Log.e("Anindo", message)
    }
}
