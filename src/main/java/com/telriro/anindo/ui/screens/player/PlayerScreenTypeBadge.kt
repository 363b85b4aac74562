/*
 * Shows the type badge of an anime as small, bold text in the theme's primary colour.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.model.Anime

@Composable
internal fun PlayerScreenTypeBadge(activeAnime: Anime) {
    Text(
        text = activeAnime.cleanTypeBadge,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold
    )
}
