/*
 * Renders the settings switch for on-screen gesture controls, with its position driven by
 * isGestureControlsEnabled and changes sent to setGestureControls.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.SettingsGestureItem(
    viewModel: SettingsViewModel,
    isGestureControlsEnabled: State<Boolean>,
) {
    SettingsSwitchItem(
        icon = Icons.Default.Gesture,
        title = "Kontrol Gestur Layar",
        subtitle = "Usap sisi kiri untuk kecerahan, kanan untuk volume",
        checked = isGestureControlsEnabled.value,
        onCheckedChange = { viewModel.setGestureControls(it) },
    )
}
