/*
 * Shows an anime's genres as a horizontally scrolling row of pill-shaped chips, one per string in
 * the genres list and spaced 6dp apart. Each chip is a rounded surface with a subtle border,
 * wrapping small semibold secondary-colored text.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceElevated
import com.telriro.anindo.ui.theme.textSecondary

/**
 * The only input is the anime, and only its genres list is read, so the row changes only when that
 * list changes.
 */
@Composable
internal fun GenresRowItem(
    activeAnime: Anime,
) {
            // LazyRow composes just the chips in view and scrolls sideways when the genres are
            // wider than the screen. An empty genres list yields an empty row that still fills the
            // width.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // No key is passed, so chips are tracked by position and duplicate genre strings
                // each get their own chip.
                items(activeAnime.genres) { genre ->
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = surfaceElevated,
                        border = BorderStroke(1.dp, borderSubtle)
                    ) {
                        // Padding sits inside the surface, so the 1dp border hugs the chip edge
                        // with 10dp of space beside the text and 4dp above and below it.
                        Text(
                            text = genre,
                            style = MaterialTheme.typography.labelSmall,
                            color = textSecondary,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }
            }
}
