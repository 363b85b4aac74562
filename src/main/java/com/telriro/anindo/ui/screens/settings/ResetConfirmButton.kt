/*
 * Renders the confirm action of the reset dialog: a text button that calls the view model's
 * resetToDefaults, then hides the dialog by setting the shared MutableState flag to false.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ResetConfirmButton(val viewModel: SettingsViewModel, val showResetDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            viewModel.resetToDefaults()
            showResetDialog.value = false
        }) {
            Text("Reset")
        }
    }
}
