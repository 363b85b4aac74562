package com.telriro.anindo.ui.screens.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.runtime.Composable

/**
 * Item Impor Data (Pulihkan Data dari JSON).
 */
@Composable
internal fun LazyItemScope.ImportItem(
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
        // Buka pemilih file dengan filter JSON/wildcard.
        SettingsItem(
            icon = Icons.Default.Restore, 
            title = "Pulihkan Data (Impor JSON)", 
            subtitle = "Kembalikan bookmark dan riwayat dari file JSON cadangan tanpa duplikasi",
            onClick = { 
                importLauncher.launch(arrayOf("application/json", "*/*"))
            }
        )
}
