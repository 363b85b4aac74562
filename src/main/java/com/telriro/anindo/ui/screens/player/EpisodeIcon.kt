/*
 * Draws the playlist-play icon at a fixed 20 dp in white, labelled "Episode" for accessibility
 * services.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun EpisodeIcon() {
    // The AutoMirrored variant flips horizontally in right-to-left layouts, unlike the plain
    // Filled icons in the other files.
    Icon(
        Icons.AutoMirrored.Filled.PlaylistPlay,
        contentDescription = "Episode",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}
