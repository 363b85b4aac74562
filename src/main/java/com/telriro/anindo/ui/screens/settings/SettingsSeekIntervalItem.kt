/*
 * Renders a tappable settings row showing the current seek interval in seconds. A tap only sets
 * showSeekDialog to true, and whatever reads that flag shows the picker.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.SettingsSeekIntervalItem(
    seekIntervalSeconds: State<Int>,
    showSeekDialog: MutableState<Boolean>,
) {
    SettingsItem(
        icon = Icons.Default.Timer,
        title = "Durasi Lompat (Double Tap Seek)",
        subtitle = "${seekIntervalSeconds.value} Detik",
        onClick = { showSeekDialog.value = true },
    )
}
