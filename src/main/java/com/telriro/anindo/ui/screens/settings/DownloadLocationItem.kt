/*
 * Shows the download location row, with the stored path or folder name as its subtitle. Tapping it
 * only raises showStorageDialog; the settings screen's text-field dialog does the editing and
 * saving.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.DownloadLocationItem(
    downloadLocation: State<String>,
    showStorageDialog: MutableState<Boolean>,
) {
    // A folder name lies under the app's download folder; a full path is used as it is.
    SettingsItem(
        icon = Icons.Default.Folder,
        title = "Lokasi Penyimpanan Unduhan",
        subtitle = downloadLocation.value,
        onClick = { showStorageDialog.value = true },
    )
}
