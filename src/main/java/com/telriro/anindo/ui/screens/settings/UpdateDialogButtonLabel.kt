package com.telriro.anindo.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UpdateDialogButtonLabel(val msg: String) {
    // Offers a download when the message announces a new version
    @Composable
    operator fun RowScope.invoke() {
        // The match is case-sensitive, so any other message, even an empty one, shows OK.
        Text(if (msg.contains("Versi baru")) "Unduh" else "OK")
    }
}
