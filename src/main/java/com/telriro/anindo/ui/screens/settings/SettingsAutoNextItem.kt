/*
 * Renders the settings switch for playing the next episode automatically, showing the current
 * value of the passed State and forwarding each toggle to the view model's setAutoNextEpisode.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.SettingsAutoNextItem(
    viewModel: SettingsViewModel,
    isAutoNextEpisode: State<Boolean>,
) {
    SettingsSwitchItem(
        icon = Icons.Default.SkipNext,
        title = "Putar Otomatis Episode Berikutnya",
        subtitle = "Lanjut memutar episode berikutnya setelah episode selesai",
        checked = isAutoNextEpisode.value,
        onCheckedChange = { viewModel.setAutoNextEpisode(it) },
    )
}
