/*
 * Renders a switch row for new-episode notifications. It shows notifyNewEpisodes as its checked
 * state and passes each toggle to viewModel.setNotifyNewEpisodes.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telriro.anindo.core.branding.AppBranding

/** Toggles notifications for newly released episodes. */
internal class NotifyNewEpisodesItem(
    private val viewModel: SettingsViewModel,
    private val notifyNewEpisodes: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsSwitchItem(
            icon = Icons.Default.Notifications,
            title = "Notifikasi Episode Baru",
            subtitle = "Pemberitahuan saat ada ${AppBranding.contentUnit.lowercase()} baru dirilis",
            checked = notifyNewEpisodes.value,
            onCheckedChange = { viewModel.setNotifyNewEpisodes(it) })
    }
}
