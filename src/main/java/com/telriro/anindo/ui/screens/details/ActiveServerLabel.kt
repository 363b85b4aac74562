/*
 * Renders one small text label showing the given anime's safeServerName, colored
 * onSecondaryContainer and styled with the theme's labelSmall.
 */
package com.telriro.anindo.ui.screens.details

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.model.Anime

@Composable
internal fun ActiveServerLabel(
    activeAnime: Anime
) {
    // The padding sits on the Text itself, so any wrapping container sizes to the text plus 6dp
    // per side horizontally and 2dp vertically.
    Text(
        text = activeAnime.safeServerName,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall
    )
}
