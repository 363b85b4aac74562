package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.PlaybackSpeedItem(
    defaultPlaybackSpeed: State<Float>,
    showSpeedDialog: MutableState<Boolean>
) {
    // The summary is the raw Float text plus "x". A speed of 1.5f shows "1.5x", and 1f shows
    // "1.0x" rather than "1x".
    val summary = "${defaultPlaybackSpeed.value}x"
    // The handler only opens the speed dialog. The current speed is read into the
    // summary, not into the handler.
    SettingsItem(icon = Icons.Default.Speed, title = "Kecepatan Putar Bawaan",
        subtitle = summary,
        onClick = { showSpeedDialog.value = true })
}
