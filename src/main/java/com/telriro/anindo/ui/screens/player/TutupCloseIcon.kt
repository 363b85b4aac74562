/*
 * Draws a close icon labelled "Tutup" at the default 24 dp, tinted white at 70 percent opacity so
 * it looks dimmer than the fully white icons in the other files.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun TutupCloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Tutup", tint = Color.White.copy(alpha = 0.7f))
}
