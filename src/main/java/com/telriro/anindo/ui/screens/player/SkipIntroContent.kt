/*
 * Draws the body of the skip-intro button as one row: a primary-tinted fast-forward icon, a bold
 * white label, and a pill-shaped chip holding SkipDurationLabel that appears only when
 * hasMetadataIntro is false.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * hasMetadataIntro is fixed at construction, so showing or hiding the chip needs a new instance.
 */
internal class SkipIntroContent(private val hasMetadataIntro: Boolean) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The null content description makes accessibility services skip the icon and read
            // only the label.
            Icon(
                Icons.Default.FastForward,
                null,
                Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                "Lewati Intro",
                style = MaterialTheme.typography.labelMedium,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )

            // When hasMetadataIntro is true, the row ends after the label.
            if (!hasMetadataIntro) {
                // RoundedCornerShape(50) rounds each corner by half the height, which gives the
                // chip pill ends. The 0.2 alpha keeps the primary color faint behind the label.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)) { SkipDurationLabel() }
            }
        }
    }
}
