package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Item Sinkronisasi Rute Server (perbarui mirror/domain endpoint via OTA).
 */
@Composable
internal fun LazyItemScope.RouteSyncItem(
    isCheckingOta: State<Boolean>,
    viewModel: SettingsViewModel
) {
        // Memicu OTA check rute server; tidak melakukan apa pun jika sedang berjalan.
        SettingsItem(
            icon = Icons.Default.Refresh, 
            title = "Sinkronisasi Rute Server", 
            subtitle = "Perbarui mirror domain agar koneksi video server tetap lancar",
            trailing = { RouteSyncProgressContent(isCheckingOta) },
            onClick = { 
                if (!isCheckingOta.value) {
                    // The flag is read at tap time. Taps during a running check are ignored, so
                    // repeated taps never start overlapping checks. The same state also drives the
                    // trailing spinner.
                    viewModel.checkOtaRules()
                }
            }
        )
}
