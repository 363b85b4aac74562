/*
 * Renders the row for the main search provider. The stored identifier in defaultProvider is looked
 * up in providerOptions to get a display label, and a tap sets showProviderDialog to true for the
 * owning screen.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Shows and opens the dialog that picks the default search provider. */
internal class ProviderItem(
    private val providerOptions: List<Pair<String, String>>,
    private val defaultProvider: State<String>,
    private val showProviderDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Each pair is read as identifier then label, and the first pair whose identifier matches
        // while ignoring case wins. A stored "abc" therefore matches an option keyed "ABC". With
        // no match, the raw identifier is shown.
        val providerName = providerOptions.find {
            it.first.equals(defaultProvider.value, ignoreCase = true)
        }?.second ?: defaultProvider.value
        SettingsItem(
            icon = Icons.Default.Public,
            title = "Server Pencarian Utama",
            subtitle = providerName,
            onClick = { showProviderDialog.value = true })
    }
}
