/*
 * Routes a check result: an available update goes into autoUpdateInfo, otherwise the drawer shows
 * an up-to-date message naming the app and the current version tag.
 */
package com.telriro.anindo

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.util.UpdateChecker
import com.telriro.anindo.core.util.UpdateInfo

fun reportUpdateResult(
    updateInfo: UpdateInfo,
    autoUpdateInfo: MutableState<UpdateInfo?>,
    drawerUpdateMessage: MutableState<String?>
) {
    if (updateInfo.hasUpdate) {
        autoUpdateInfo.value = updateInfo
    } else {
        drawerUpdateMessage.value = "${AppBranding.appName} sudah versi terbaru (${UpdateChecker.CURRENT_VERSION_TAG})!"
    }
}
