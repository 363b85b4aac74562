package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.telriro.anindo.core.util.UpdateChecker

@Composable
internal fun LazyItemScope.CheckUpdateItem(
    isCheckingUpdate: State<Boolean>,
    viewModel: SettingsViewModel
) {
    val summary = "Versi rilis saat ini: ${UpdateChecker.CURRENT_VERSION_TAG}"
    // Reuse the click handler across recompositions while its captures are unchanged
    // remember compares the State object, not its Boolean value. A toggled check does not rebuild
    // the handler, because the handler reads the value at click time.
    val onClick = remember(isCheckingUpdate, viewModel) {
      {
        if (!isCheckingUpdate.value) {
          viewModel.checkForAppUpdates()
        }
      }
    }

    SettingsItem(icon = Icons.Default.SystemUpdate,
        title = "Periksa Pembaruan Aplikasi",
        subtitle = summary,
        trailing = { UpdateProgressContent(isCheckingUpdate) },
        onClick = onClick)
}
