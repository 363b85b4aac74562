/*
 * Shows the fixed text "85s" in bold primary color with the small label typography, padded 6 dp on
 * each side and 2 dp above and below.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SkipDurationLabel() {
    // The duration is a literal string, not a parameter, so every caller shows 85s and changing it
    // means editing this line.
    Text(
        text = "85s",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}
