/*
 * Renders the poster grid density as a settings row whose subtitle is derived from the current
 * column count; tapping it only sets showGridDialog to true, leaving the dialog to be drawn
 * elsewhere.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Item pengaturan Kolom Grid Poster (Adaptif / 2 / 3 / 4 kolom).
 */
@Composable
internal fun LazyItemScope.GridColumnsItem(
    gridColumns: State<Int>,
    showGridDialog: MutableState<Boolean>
) {
        val columns = gridColumns.value
        // Only 2, 3 and 4 get fixed labels; any other value, such as 0 or 5, falls through to the
        // adaptive label.
        val gridDesc = when (columns) {
            2 -> "2 Kolom (Besar / Nyaman)"
            3 -> "3 Kolom (Standar)"
            4 -> "4 Kolom (Kompak)"
            else -> "Adaptif (Otomatis sesuai lebar layar)"
        }
        // Membuka dialog pilihan kolom grid.
        SettingsItem(
            icon = Icons.Default.GridView, 
            title = "Kerapatan Grid Poster", 
            subtitle = gridDesc, 
            onClick = { showGridDialog.value = true }
        )
}
