/*
 * Shows the cellular-data warning as a switch row. The switch position comes from the
 * warnOnCellular state passed in, and flipping it writes the new value through the view model's
 * setWarnOnCellular.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.CellularWarningItem(
    viewModel: SettingsViewModel,
    warnOnCellular: State<Boolean>,
) {
    SettingsSwitchItem(
        icon = Icons.Default.SignalCellularAlt,
        title = "Peringatan Data Seluler",
        subtitle = "Beri tahu saat video diputar memakai data seluler",
        checked = warnOnCellular.value,
        onCheckedChange = { viewModel.setWarnOnCellular(it) },
    )
}
