/*
 * Writes a sync-failure message, falling back to fixed text when localizedMessage is null.
 */
package com.telriro.anindo

import androidx.compose.runtime.MutableState

fun reportServerSyncError(e: Exception, drawerOtaMessage: MutableState<String?>) {
    drawerOtaMessage.value = "Gagal menyinkronkan server: ${e.localizedMessage ?: "Koneksi bermasalah"}"
}
