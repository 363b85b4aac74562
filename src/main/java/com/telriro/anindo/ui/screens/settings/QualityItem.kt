/*
 * Shows the default video quality row, with the stored value as its subtitle and "Auto" shown as
 * "Otomatis". Tapping raises showQualityDialog, and the choice dialog on the settings screen
 * writes the new value.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.QualityItem(
    defaultQuality: State<String>,
    showQualityDialog: MutableState<Boolean>,
) {
    // "Auto" lets the player pick by the stream; any other value is a band such as "720p".
    SettingsItem(
        icon = Icons.Default.HighQuality,
        title = "Kualitas Video Bawaan",
        subtitle = if (defaultQuality.value == "Auto") "Otomatis" else defaultQuality.value,
        onClick = { showQualityDialog.value = true },
    )
}
