package com.telriro.anindo

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.util.UpdateInfo

/**
 * Writes Compose state directly; its caller switches to Dispatchers.Main before calling
 * this.
 */
fun applyUpdateInfo(info: UpdateInfo, autoUpdateInfo: MutableState<UpdateInfo?>) {
    autoUpdateInfo.value = info
}
