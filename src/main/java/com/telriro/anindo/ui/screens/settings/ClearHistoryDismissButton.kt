/*
 * Renders the cancel action of the clear-history dialog: a text button that only sets the shared
 * visibility flag to false, without calling the view model.
 */
package com.telriro.anindo.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearHistoryDismissButton(val showClearHistoryDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showClearHistoryDialog.value = false }) {
            Text("Batal")
        }
    }
}
