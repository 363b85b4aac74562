/*
 * Renders the fixed label for turning subtitles off, bold when isSubDisabled is true so it reads
 * as the chosen option, padded 12dp in bodyMedium style.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SubtitleOffLabel(
    isSubDisabled: Boolean
) {
        // Unlike ChoiceLabel, the text is fixed rather than passed in.
        Text(
            text = "Nonaktif (Mati)",
            modifier = Modifier.padding(12.dp),
            fontWeight = if (isSubDisabled) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium
        )
}
