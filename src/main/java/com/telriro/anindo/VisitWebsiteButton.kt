/*
 * Renders a button that closes the about dialog and then opens a web page in an external app
 * through a view intent.
 */
package com.telriro.anindo

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun VisitWebsiteButton(
    context: Context,
    showAboutDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            showAboutDialog.value = false
            try {
                // The dialog is dismissed before the launch is tried, so it still closes when no
                // app can open the page and the exception is swallowed.
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://developer.example"),
                    )
                context.startActivity(intent)
            } catch (_: Exception) {
                // Ignore failure to launch web browser
            }
        },
    ) {
        Text("Kunjungi Web")
    }
}
