/*
 * Runs checkAndApplyUpdate on the IO dispatcher; that function switches back to Main itself to
 * store a found update.
 */
package com.telriro.anindo

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.util.UpdateInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runUpdateCheckInBackground(autoUpdateInfo: MutableState<UpdateInfo?>) {
    withContext(Dispatchers.IO) {
        checkAndApplyUpdate(autoUpdateInfo)
    }
}
