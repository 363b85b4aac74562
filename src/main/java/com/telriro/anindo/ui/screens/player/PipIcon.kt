/*
 * Draws the picture-in-picture icon at 20 dp in white, with "PiP" as its accessibility
 * description.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PipIcon() {
    // Only the glyph is drawn here; no click handling and no picture-in-picture switch happen in
    // this composable.
    Icon(
        Icons.Default.PictureInPictureAlt,
        contentDescription = "PiP",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}
