/*
 * Renders the confirm action of the clear-history dialog: a text button that calls the view
 * model's clearHistory, then hides the dialog by setting the shared MutableState flag to false.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearHistoryConfirmButton(val viewModel: SettingsViewModel, val showClearHistoryDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            viewModel.clearHistory()
            showClearHistoryDialog.value = false
        }) {
            Text("Hapus")
        }
    }
}
