/*
 * Renders one genre string as small label text in white at 80% opacity, padded 12dp horizontally
 * and 5dp vertically so the text carries its own spacing inside whatever holds it.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayerScreenGenreText(
    genre: String
) {
        Text(
            text = genre,
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp)
        )
}
