/*
 * A dialog that lists the cast receivers CastManager reports and starts playback on the one
 * picked. The list is live state from CastManager, so receivers found while the dialog is open
 * appear as they arrive. A pick runs connect and then loadMedia in sequence, toasts the outcome
 * and closes the dialog.
 */
package com.telriro.anindo.ui.components

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.telriro.anindo.core.cast.CastManager

/**
 * The cast receivers CastManager has found. Picking one connects to it and plays [mediaUrl] there
 * from [startPositionMs], with its title, poster and referer, then closes the dialog.
 */
@Composable
fun CastDeviceDialog(
    mediaTitle: String,
    mediaUrl: String,
    posterUrl: String?,
    startPositionMs: Long,
    referer: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // collectAsState with no initial value means devices is a StateFlow. The dialog therefore
    // always starts from CastManager's current list.
    val devices by CastManager.devices.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Putar di TV") },
        text = {
            Column {
                // The message shows only when the list is empty, and the forEach below then draws
                // no rows.
                if (devices.isEmpty()) Text("Tidak ada perangkat Cast yang ditemukan")
                devices.forEach { device ->
                    ListItem(
                        headlineContent = { Text(device.friendlyName) },
                        leadingContent = { Icon(Icons.Filled.Cast, null) },
                        modifier = Modifier.clickable {
                            CastManager.connect(device)
                            // loadMedia runs right after connect returns. The toast reports only
                            // loadMedia's boolean, so a connect that fails shows up here as loaded
                            // being false.
                            val loaded = CastManager.loadMedia(mediaTitle, mediaUrl, posterUrl, startPositionMs, referer)
                            Toast.makeText(
                                context,
                                if (loaded) "Memutar di ${device.friendlyName}" else "Gagal terhubung ke ${device.friendlyName}",
                                Toast.LENGTH_SHORT
                            ).show()
                            // The dialog closes whatever the outcome, so retrying after a failure
                            // means opening it again.
                            onDismiss()
                        },
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}
