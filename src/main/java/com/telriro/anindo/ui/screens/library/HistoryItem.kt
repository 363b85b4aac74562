/*
 * Draws one watch-history entry and switches what a tap does: it either goes to the caller's click
 * handler or toggles the entry in a selection set. HistoryItem reads the selection-mode flag and
 * the set of selected episode URLs. Both are MutableState held by the caller and shared across
 * rows. The card gets two toggle paths: the checkbox uses HistoryItemToggleAction, and a tap on
 * the card repeats the same add-or-remove inline. HistoryItemCard only lays out the row and
 * forwards its clicks.
 */
package com.telriro.anindo.ui.screens.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity

/** One history row: a tap resumes it, or toggles it while selecting; a long press asks to delete it. */
@Composable
internal fun HistoryItem(
    item: EpisodeProgressEntity,
    isHistorySelectionMode: MutableState<Boolean>,
    selectedHistoryUrls: MutableState<Set<String>>,
    onHistoryClick: (EpisodeProgressEntity) -> Unit,
    onLongClick: (EpisodeProgressEntity) -> Unit,
) {
    // Read once per composition, so both toggle paths act on the selection as it was when the row
    // was last drawn. Recomposition after the set changes refreshes it.
    val isSelected = selectedHistoryUrls.value.contains(item.episodeUrl)
    HistoryItemCard(
        item = item,
        isSelectionMode = isHistorySelectionMode.value,
        isSelected = isSelected,
        onToggle = HistoryItemToggleAction(
            isSelected = isSelected,
            item = item,
            selectedHistoryUrlsState = selectedHistoryUrls
        ),
        onClick = {
            if (isHistorySelectionMode.value) {
                // Selection is keyed by URL, so an entry appears at most once. With {a} selected,
                // tapping an unselected b gives {a, b}, and a second tap returns {a}.
                selectedHistoryUrls.value =
                    if (isSelected) selectedHistoryUrls.value - item.episodeUrl else selectedHistoryUrls.value + item.episodeUrl
            } else {
                // Outside selection mode the whole entity goes to the caller.
                onHistoryClick(item)
            }
        },
        onLongClick = { onLongClick(item) },
    )
}

/** Adds the row's episodeUrl to the selection, or removes it when it was selected. */
internal class HistoryItemToggleAction(
    private val isSelected: Boolean,
    private val item: EpisodeProgressEntity,
    private val selectedHistoryUrlsState: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Set minus and plus build a new set instead of changing the old one. The MutableState
     * therefore receives a different value, and its readers recompose.
     */
    override fun invoke() {
        selectedHistoryUrlsState.value =
            if (isSelected) selectedHistoryUrlsState.value - item.episodeUrl else selectedHistoryUrlsState.value + item.episodeUrl
    }
}

/** Poster, titles and how far the episode got; a checkbox leads the row while selecting. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HistoryItemCard(
    item: EpisodeProgressEntity,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onToggle: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The whole card takes both tap and long press, so the long-press callback fires whether or
    // not selection mode is on.
    Card(modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The checkbox ignores the checked value it is handed and simply toggles, so what it
            // shows depends on isSelected being current.
            if (isSelectionMode) Checkbox(checked = isSelected, onCheckedChange = { onToggle() })
            // The poster is cropped into a fixed box 96dp wide at 16:9, which makes it 54dp high.
            // Rows therefore line up whatever size the image is.
            AsyncImage(
                model = item.normalizedPosterUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.width(96.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)),
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.cleanAnimeTitle, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    item.episodeTitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                LinearProgressIndicator(progress = { item.progressPercent }, modifier = Modifier.fillMaxWidth().height(3.dp))
            }
        }
    }
}
