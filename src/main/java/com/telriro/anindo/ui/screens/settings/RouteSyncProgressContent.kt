package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable progress indicator kecil untuk status "Sinkronisasi Rute".
 * Ditampilkan di trailing slot item hanya saat isCheckingOta=true.
 */
@Composable
internal fun RouteSyncProgressContent(
    isCheckingOta: State<Boolean>
) {
        // Hanya tampilkan spinner saat OTA check berjalan.
        if (isCheckingOta.value) {
            // Fixed at 24dp with a 2dp stroke so the spinner fits the trailing slot. When no check
            // is running, nothing is emitted.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        }
}
