package com.telriro.anindo.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ClearCacheItem(
    viewModel: SettingsViewModel,
    context: Context,
    cacheSize: State<String>
) {
    val summary = "Ukuran cache saat ini: ${cacheSize.value}"
    // Reuse the click handler across recompositions while its captures are unchanged
    // A new viewModel or context instance rebuilds the handler, so a click never clears through a
    // stale capture.
    val onClick = remember(viewModel, context) {
      { viewModel.clearCache(context) }
    }

    SettingsItem(icon = Icons.Default.CleaningServices,
        title = "Bersihkan Cache Gambar", subtitle = summary,
        onClick = onClick)
}
