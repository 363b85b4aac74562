/*
 * Writes an update-check failure message, falling back to fixed text when localizedMessage is
 * null.
 */
package com.telriro.anindo

import androidx.compose.runtime.MutableState

fun reportUpdateError(e: Exception, drawerUpdateMessage: MutableState<String?>) {
    drawerUpdateMessage.value = "Gagal memeriksa pembaruan: ${e.localizedMessage ?: "Cek koneksi internet"}"
}
