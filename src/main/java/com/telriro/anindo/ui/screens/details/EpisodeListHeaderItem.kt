/*
 * Builds the header item of the details episode list: a title line with a button that flips list
 * order and, for more than 25 episodes, a horizontal row of chunk selectors. Order and chunk
 * choice are not held here; they live in the MutableState and MutableIntState passed in, so writes
 * made here are read by whoever owns them. The state must already be DetailsUiState.Success, since
 * both casts throw otherwise.
 */
package com.telriro.anindo.ui.screens.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telriro.anindo.core.branding.AppBranding

/**
 * Holds the screen state plus the two shared mutable holders that the rest of the screen reads to
 * order and page the episode list.
 */
class EpisodeListHeaderItem(
    private val state: DetailsUiState,
    private val isReverseOrder: MutableState<Boolean>,
    private val selectedChunkIndex: MutableIntState
) {
    @Composable
    @Suppress("UnusedParameter")
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Throws ClassCastException for any state other than Success, so the caller must
                // only emit this item once loading has succeeded.
                val success = state as DetailsUiState.Success
                // A movindo title with at most one entry lists server choices instead of episodes
                val headerTitle = if (AppBranding.flavor == "movindo" && success.episodes.size <= 1) {
                    "Pilihan Server & Pemutar"
                } else {
                    "Daftar Episode (${success.episodes.size} Episode)"
                }

                Text(
                    text = headerTitle,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // Only flips the shared flag; the actual reversal happens wherever that flag is
                // read, and recomposition picks up the new icon.
                IconButton(onClick = { isReverseOrder.value = !isReverseOrder.value }) {
                    ReverseOrderIcon(isReverseOrder)
                }
            }
            val success = state as DetailsUiState.Success
            val totalEpisodes = success.episodes.size
            val chunkSize = 25

            // With 60 episodes, chunked(25) yields three chunks of 25, 25 and 10; at exactly 25 or
            // fewer episodes no selector row is shown at all.
            if (totalEpisodes > chunkSize) {
                // Keyed on the episode list, so the chunks are only rebuilt when that list
                // changes, not on every recomposition.
                val chunks = remember(success.episodes) { success.episodes.chunked(chunkSize) }

                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        ChunkSelectorHeader(selectedChunkIndex, state)
                    }
                    // Each chunk item receives the whole chunk list, the shared selection and its
                    // own index.
                    itemsIndexed(chunks) { idx, _ ->
                        ChunkItem(chunks, selectedChunkIndex, idx)
                    }
                }
            }
        }
    }
}
