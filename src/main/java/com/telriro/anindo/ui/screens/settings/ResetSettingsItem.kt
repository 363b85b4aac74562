/*
 * Renders the reset-settings row, which restores nothing itself and only raises a confirmation
 * dialog flag owned by the caller.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ResetSettingsItem(showResetDialog: MutableState<Boolean>) {
    // Repeated clicks keep the flag true; nothing resets it here.
    SettingsItem(icon = Icons.Default.RestartAlt,
        title = "Reset Pengaturan ke Awal",
        subtitle = "Kembalikan seluruh konfigurasi ke pengaturan pabrik bawaan",
        onClick = { showResetDialog.value = true })
}
