/*
 * Renders the settings switch that keeps the screen on, bound to isKeepScreenAwake and reporting
 * toggles through setKeepScreenAwake.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenLockPortrait
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Like the other switch items, this is an extension on LazyItemScope, so it can only be called
 * inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.SettingsKeepAwakeItem(
    viewModel: SettingsViewModel,
    isKeepScreenAwake: State<Boolean>,
) {
    SettingsSwitchItem(
        icon = Icons.Default.ScreenLockPortrait,
        title = "Layar Tetap Menyala (Keep Awake)",
        subtitle = "Layar tidak redup atau mati sendiri saat menonton video",
        checked = isKeepScreenAwake.value,
        onCheckedChange = { viewModel.setKeepScreenAwake(it) },
    )
}
