/*
 * Draws a row of a small dot and bold white text naming the current video quality. Both inputs are
 * shared states, so a change to either one recomposes the label.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayerScreenQualityLabel(
    preferredTargetQuality: MutableState<String>,
    selectedCandidateQuality: MutableState<String?>
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The 6 dp dot in the theme's primary colour sits before the text, and the row's
        // spacedBy(6.dp) places it 6 dp from the text.
        Box(modifier = Modifier.size(6.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
        // A preferred quality of "Auto" always shows "Otomatis". Otherwise the selected candidate
        // wins: a preference of "720p" with candidate "480p" shows "480p", and a null candidate
        // shows "720p".
        Text(
            text = if (preferredTargetQuality.value == "Auto") {
                "Otomatis"
            } else {
                selectedCandidateQuality.value ?: preferredTargetQuality.value
            } ?: "Otomatis",
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold
        )
    }
}
