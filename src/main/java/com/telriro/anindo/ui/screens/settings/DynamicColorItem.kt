package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Switch item untuk mengaktifkan/menonaktifkan Warna Dinamis (Material You / Android 12+).
 *
 * The switch is stateless. Tapping only forwards the new value, and the switch moves only once
 * the dynamicColor state passed in changes.
 */
@Composable
internal fun LazyItemScope.DynamicColorItem(
    viewModel: SettingsViewModel,
    dynamicColor: State<Boolean>
) {
        // Toggle dynamic color diteruskan ke ViewModel.
        SettingsSwitchItem(
            icon = Icons.Default.Palette, 
            title = "Warna Dinamis (Material You)", 
            subtitle = "Mengikuti palet warna wallpaper perangkat (Android 12+)",
            checked = dynamicColor.value, 
            onCheckedChange = { viewModel.setDynamicColor(it) }
        )
}
