/*
 * Draws the high-quality badge icon in white, labelled "Kualitas" for accessibility.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun KualitasIcon() {
    // At 18 dp it is slightly smaller than the 20 dp skip, episode and PiP icons, and the same
    // size as the subtitles icon.
    Icon(
        Icons.Default.HighQuality,
        contentDescription = "Kualitas",
        modifier = Modifier.size(18.dp),
        tint = Color.White
    )
}
