package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.runtime.Composable

/**
 * There is no remembered wrapper here. onNavigateToSupporterWall goes straight to SettingsItem
 * as the click handler.
 */
@Composable
internal fun LazyItemScope.SupporterWallItem(onNavigateToSupporterWall: () -> Unit) {
    // Each click runs the callback as is, with no state change of its own in this
    // row.
    SettingsItem(icon = Icons.Default.EmojiEvents,
        title = "Papan Pendukung (Supporter Wall)",
        subtitle = "Lihat daftar donatur dan target bulanan", onClick = onNavigateToSupporterWall)
}
