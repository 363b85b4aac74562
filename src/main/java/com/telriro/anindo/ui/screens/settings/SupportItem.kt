/*
 * Renders the support row; a click only sets the caller's dialog flag, so any payment handling
 * lies outside this row.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SupportItem(showSupportDialog: MutableState<Boolean>) {
    // Title and subtitle are fixed text and read no state.
    SettingsItem(icon = Icons.Default.Coffee,
        title = "Dukung Pengembang (Traktir Kopi)",
        subtitle = "Traktir kopi via Trakteer (QRIS / GoPay / OVO / Dana)",
        onClick = { showSupportDialog.value = true })
}
