package com.telriro.anindo.ui.screens.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.runtime.Composable
import com.telriro.anindo.core.data.backup.BackupManager

/**
 * Item Ekspor Data (Cadangkan Data ke JSON).
 *
 * A fresh file name is generated on every tap and passed as the suggested name. The chosen
 * Uri, or null, arrives in the launcher's own callback, not here.
 */
@Composable
internal fun LazyItemScope.ExportItem(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
        // Buka dialog penyimpanan dengan nama file cadangan yang dibuat otomatis.
        SettingsItem(
            icon = Icons.Default.Backup, 
            title = "Cadangkan Data (Ekspor JSON)", 
            subtitle = "Simpan seluruh bookmark, riwayat tontonan, dan pengaturan ke file JSON",
            onClick = { 
                exportLauncher.launch(BackupManager.generateBackupFileName())
            }
        )
}
