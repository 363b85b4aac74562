/*
 * Renders a switch row for new-title notifications. Its title and subtitle are built from
 * AppBranding.contentUnit, so the wording follows that value. The switch reflects notifyNewAnime
 * and forwards each change to viewModel.setNotifyNewAnime.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telriro.anindo.core.branding.AppBranding

/** Toggles notifications when new titles start airing. */
internal class NotifyNewAnimeItem(
    private val viewModel: SettingsViewModel,
    private val notifyNewAnime: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsSwitchItem(
            icon = Icons.Default.Notifications,
            title = "Notifikasi ${AppBranding.contentUnit} Baru",
            subtitle = "Pemberitahuan saat judul ${AppBranding.contentUnit.lowercase()} baru mulai tayang",
            checked = notifyNewAnime.value,
            onCheckedChange = { viewModel.setNotifyNewAnime(it) })
    }
}
