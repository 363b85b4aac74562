/*
 * Renders the cancel action of the reset dialog: a text button that only sets the shared
 * visibility flag to false, so settings stay as they are.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ResetDismissButton(val showResetDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showResetDialog.value = false }) {
            Text("Batal")
        }
    }
}
