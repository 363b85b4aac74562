package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Item pengaturan Resize Mode Default video player (Fit / Zoom / Stretch).
 *
 * Only sets the flag that opens the picker; this item does not draw the dialog. The subtitle
 * comes from the mode read on each recomposition.
 */
@Composable
internal fun LazyItemScope.ResizeModeItem(
    defaultResizeMode: State<Int>,
    showResizeDialog: MutableState<Boolean>
) {
        val mode = defaultResizeMode.value
        val modeDesc = when (mode) {
            0 -> "Fit (Proporsional)"
            1 -> "Zoom (Penuh Layar)"
            // Any value outside 0..2 is labelled as plain "Fit".
            2 -> "Stretch (Rentangkan)"
            else -> "Fit"
        }
        // Membuka dialog pemilihan rasio aspek.
        SettingsItem(
            icon = Icons.Default.AspectRatio, 
            title = "Rasio Aspek Bawaan", 
            subtitle = modeDesc, 
            onClick = { showResizeDialog.value = true }
        )
}
