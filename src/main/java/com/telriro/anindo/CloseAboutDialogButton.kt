/*
 * Renders a text button that hides the about dialog by setting the shared state flag to false when
 * tapped.
 */
package com.telriro.anindo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun CloseAboutDialogButton(showAboutDialog: MutableState<Boolean>) {
    TextButton(
        onClick = { showAboutDialog.value = false },
    ) {
        Text("Tutup")
    }
}
