/*
 * Renders the clear-history settings row, which deletes nothing itself and only raises a dialog
 * flag held by the caller.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ClearHistoryItem(showClearHistoryDialog: MutableState<Boolean>) {
    // Clicking while the flag is already true changes nothing.
    SettingsItem(icon = Icons.Default.DeleteSweep,
        title = "Hapus Seluruh Riwayat Tontonan",
        subtitle = "Reset seluruh catatan progres episode yang pernah ditonton",
        onClick = { showClearHistoryDialog.value = true })
}
