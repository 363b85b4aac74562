/*
 * Renders a row that, when tapped, asks the view model to send a test notification through the
 * supplied context. It then shows a short toast.
 */
package com.telriro.anindo.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable

/** Triggers a simulated notification for testing and confirms it with a toast. */
internal class TestNotificationItem(
    private val viewModel: SettingsViewModel,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.Content() {
        // The toast is shown in the same click handler right after sendTestNotification returns,
        // and it uses the same context.
        SettingsItem(
            icon = Icons.Default.PlayCircle,
            title = "Uji Coba Notifikasi (Test)",
            subtitle = "Kirim notifikasi simulasi ke bilah status untuk mencoba",
            onClick = {
                viewModel.sendTestNotification(context)
                Toast.makeText(context, "Notifikasi simulasi berhasil dikirim!", Toast.LENGTH_SHORT).show()
            })
    }
}
