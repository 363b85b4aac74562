/*
 * Shows a switch row bound to the download-over-Wi-Fi setting. Its checked state comes from
 * downloadWifiOnly, and each toggle goes to SettingsViewModel.setDownloadWifiOnly, so the switch
 * moves only when that state changes.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.WifiOnlyItem(
    viewModel: SettingsViewModel,
    downloadWifiOnly: State<Boolean>,
) {
    // New downloads wait for an unmetered network while this is on.
    SettingsSwitchItem(
        icon = Icons.Default.Wifi,
        title = "Unduh Hanya via Wi-Fi",
        subtitle = "Unduhan menunggu sampai perangkat tersambung ke Wi-Fi",
        checked = downloadWifiOnly.value,
        onCheckedChange = { viewModel.setDownloadWifiOnly(it) },
    )
}
