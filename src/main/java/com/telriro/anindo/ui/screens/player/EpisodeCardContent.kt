/*
 * Renders the body of one episode card: a title row with an optional status label on the right,
 * then a thin progress bar when saved progress has a positive duration. The current episode takes
 * precedence over the completed state. It gets a primary-colored bold title and the "Diputar"
 * label, while a completed episode that is not current gets the dimmer "Selesai" label. Completion
 * also forces the bar to full.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Episode

/**
 * Declared as an extension on ColumnScope, so it can only be called from inside a Column's
 * content; the card body itself is laid out in its own inner Column.
 */
@Composable
internal fun ColumnScope.EpisodeCardContent(
    epProgress: EpisodeProgressEntity?,
    isEpCompleted: Boolean,
    ep: Episode,
    isCurrent: Boolean
) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all width the label does not need, so a long title
                // shrinks instead of pushing the label out of the row; SpaceBetween pins the label
                // to the right edge.
                Text(
                    text = ep.title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isCurrent) MaterialTheme.colorScheme.primary else Color.White,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                
                // The else-if order means that when isCurrent and isEpCompleted are both true,
                // only "Diputar" is shown; when both are false, no label is drawn.
                if (isCurrent) {
                    Text(
                        text = "Diputar",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else if (isEpCompleted) {
                    Text(
                        text = "Selesai",
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            
            // No bar is drawn without a progress record, or when its durationMs is zero or
            // negative.
            if (epProgress != null && epProgress.durationMs > 0) {
                // Completion overrides the stored value: with isEpCompleted true and
                // progressPercent 0.4, the bar is drawn at 1f, which is full.
                val progress = if (isEpCompleted) 1f else epProgress.progressPercent
                Spacer(modifier = Modifier.height(6.dp))
                // The corner radius of 1.5dp is half the 3dp height, so both ends of the bar are
                // fully rounded.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(1.5.dp)),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = Color.White.copy(alpha = 0.15f)
                )
            }
        }
}
