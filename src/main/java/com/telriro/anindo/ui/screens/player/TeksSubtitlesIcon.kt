/*
 * Draws the subtitles icon in white, labelled "Teks" for accessibility.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun TeksSubtitlesIcon() {
    // At 18 dp it matches the quality icon rather than the 20 dp navigation icons, and because it
    // comes from the Filled set it does not mirror in right-to-left layouts.
    Icon(
        Icons.Default.Subtitles,
        contentDescription = "Teks",
        modifier = Modifier.size(18.dp),
        tint = Color.White
    )
}
