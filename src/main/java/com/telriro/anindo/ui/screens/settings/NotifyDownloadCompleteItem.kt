/*
 * Renders a switch row for download-complete notifications. Its checked state mirrors
 * notifyDownloadComplete, and each toggle is passed to the view model rather than changed here.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Toggles a system notification when a download finishes. */
internal class NotifyDownloadCompleteItem(
    private val viewModel: SettingsViewModel,
    private val notifyDownloadComplete: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // checked is read from notifyDownloadComplete on every recomposition, so the switch shows
        // a new position only after that State changes.
        SettingsSwitchItem(
            icon = Icons.Default.Notifications,
            title = "Notifikasi Selesai Unduh",
            subtitle = "Tampilkan notifikasi di sistem saat unduhan selesai",
            checked = notifyDownloadComplete.value,
            onCheckedChange = { viewModel.setNotifyDownloadComplete(it) })
    }
}
