/*
 * Renders the settings switch for automatic picture-in-picture, reading isAutoPipEnabled for its
 * position and passing each new value to setAutoPipEnabled on the view model.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.SettingsAutoPipItem(
    viewModel: SettingsViewModel,
    isAutoPipEnabled: State<Boolean>,
) {
    SettingsSwitchItem(
        icon = Icons.Default.PictureInPictureAlt,
        title = "Picture-in-Picture (PiP) Otomatis",
        subtitle = "Buka video melayang saat menekan tombol Beranda (Home)",
        checked = isAutoPipEnabled.value,
        onCheckedChange = { viewModel.setAutoPipEnabled(it) },
    )
}
