/*
 * Runs UpdateChecker.check and, only when hasUpdate is true, stores the result through
 * applyUpdateInfo on the main dispatcher; any exception leaves the state unchanged.
 */
package com.telriro.anindo

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.util.UpdateChecker
import com.telriro.anindo.core.util.UpdateInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkAndApplyUpdate(autoUpdateInfo: MutableState<UpdateInfo?>) {
    try {
        val info = UpdateChecker.check()
        if (info.hasUpdate) {
            withContext(Dispatchers.Main) {
                applyUpdateInfo(info, autoUpdateInfo)
            }
        }
    } catch (_: Exception) {
    }
}
