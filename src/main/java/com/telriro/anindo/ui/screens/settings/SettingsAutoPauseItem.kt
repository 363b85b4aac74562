/*
 * Renders the settings switch for pausing video when the screen turns off; its checked position
 * comes from the passed State and each toggle goes to setAutoPauseScreenOff.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.SettingsAutoPauseItem(
    viewModel: SettingsViewModel,
    isAutoPauseScreenOff: State<Boolean>,
) {
    SettingsSwitchItem(
        icon = Icons.Default.PlayCircle,
        title = "Jeda Otomatis Saat Layar Mati",
        subtitle = "Otomatis jeda video saat tombol power ditekan",
        checked = isAutoPauseScreenOff.value,
        onCheckedChange = { viewModel.setAutoPauseScreenOff(it) },
    )
}
