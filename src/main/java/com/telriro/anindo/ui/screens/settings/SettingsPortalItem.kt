/*
 * Renders a settings row that, when tapped, opens the portal web page with an ACTION_VIEW intent
 * through the given Context. Any failure to launch is swallowed, so the tap then does nothing.
 */
package com.telriro.anindo.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsPortalItem(
    context: Context,
) {
    SettingsItem(
        icon = Icons.Default.Info,
        title = "Portal Resmi & Lisensi",
        subtitle = "portal.example (CC BY-NC-SA 4.0)",
        onClick = {
            try {
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://portal.example"),
                    )
                // startActivity throws ActivityNotFoundException when no installed app can handle
                // the link, and the catch below absorbs it.
                context.startActivity(intent)
            } catch (e: Exception) {
                // Ignore
            }
        },
    )
}
