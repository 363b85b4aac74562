/*
 * Checks for an update and reports the outcome on the main dispatcher; an exception from either
 * the check or the result report goes to reportUpdateError.
 */
package com.telriro.anindo

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.util.UpdateChecker
import com.telriro.anindo.core.util.UpdateInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkUpdateAndReport(
    autoUpdateInfo: MutableState<UpdateInfo?>,
    drawerUpdateMessage: MutableState<String?>
) {
    try {
        val updateInfo = UpdateChecker.check()
        // Compose state is written here, so both branches switch to Main first.
        withContext(Dispatchers.Main) {
            reportUpdateResult(updateInfo, autoUpdateInfo, drawerUpdateMessage)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            reportUpdateError(e, drawerUpdateMessage)
        }
    }
}
