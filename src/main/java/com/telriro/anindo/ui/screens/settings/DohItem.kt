/*
 * Renders one settings row for the DNS-over-HTTPS choice. The provider identifier held in
 * dohProvider is turned into a display label for the subtitle. A tap only sets showDohDialog to
 * true, so the dialog and the saved value are handled by whoever owns those states.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Shows and opens the dialog that picks the DNS-over-HTTPS provider, resolving
 * the stored identifier to a human-readable label.
 */
internal class DohItem(
    private val dohProvider: State<String>,
    private val showDohDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading dohProvider.value here makes the row recompose whenever the provider changes.
        // Any identifier other than the three known ones is shown raw.
        val dohName = when (dohProvider.value) {
            "google" -> "Google (8.8.8.8)"
            "cloudflare" -> "Cloudflare (1.1.1.1) - Cepat & Aman"
            "system" -> "DNS Sistem (Tanpa DoH)"
            else -> dohProvider.value
        }
        SettingsItem(
            icon = Icons.Default.Dns,
            title = "DNS-over-HTTPS (Anti-Blokir)",
            subtitle = dohName,
            onClick = { showDohDialog.value = true })
    }
}
