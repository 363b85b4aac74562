/*
 * A horizontal "continue watching" row built from EpisodeProgressEntity records. Each card shows a
 * 16:9 poster with a remove button and a progress bar laid over it, followed by the anime and
 * episode titles. The component keeps no state of its own: taps and removals are handed to the
 * caller, which must supply a new list for a removed card to disappear.
 */
package com.telriro.anindo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity

/**
 * The episodes last watched, newest first, each with how far it got; a tap resumes it and the
 * close button removes it from history. Nothing shows while the list is empty.
 */
@Composable
fun ContinueWatchingRow(
    items: List<EpisodeProgressEntity>,
    onItemClick: (EpisodeProgressEntity) -> Unit,
    onRemove: (EpisodeProgressEntity) -> Unit,
) {
    // Returning early emits nothing, not even the heading, so the row takes no space at all in
    // whatever layout holds it.
    if (items.isEmpty()) return
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Text(
            "Lanjutkan Menonton",
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Cards are keyed by episodeUrl, so removing one keeps the other cards' state and
            // scroll position. LazyRow requires keys to be unique, so two entries with the same
            // episodeUrl are not allowed.
            items(items, key = { it.episodeUrl }) { item ->
                Card(onClick = { onItemClick(item) }, modifier = Modifier.width(200.dp), shape = RoundedCornerShape(12.dp)) {
                    // On a 200 dp card this box is 200 × 112.5 dp. The image, the close button and
                    // the progress bar are stacked inside it in that order.
                    Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                        // Crop scales the poster to fill its bounds and cuts off what overflows.
                        AsyncImage(
                            model = item.normalizedPosterUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // This is drawn after the image, so it sits on top of it, and the white
                        // tint keeps it visible on dark posters. Removal itself is left to
                        // onRemove.
                        IconButton(onClick = { onRemove(item) }, modifier = Modifier.align(Alignment.TopEnd).size(32.dp)) {
                            Icon(Icons.Filled.Close, "Hapus dari riwayat", tint = Color.White)
                        }
                        // The value is read in a lambda, and the indicator treats it as a fraction
                        // where 1 fills the bar. So a progressPercent of 0.5 draws half the bar
                        // along the image's bottom edge.
                        LinearProgressIndicator(
                            progress = { item.progressPercent },
                            modifier = Modifier.fillMaxWidth().height(3.dp).align(Alignment.BottomCenter),
                        )
                    }
                    // Both titles are limited to one line with an ellipsis, so every card in the
                    // row has the same height whatever the title length.
                    Text(
                        item.cleanAnimeTitle,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 6.dp),
                    )
                    Text(
                        item.episodeTitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                    )
                }
            }
        }
    }
}
