/*
 * Renders the player's playlist sheet as a fixed header above a scrolling list of the queued
 * episodes. The header title is chosen from the app flavor, the queue size and the anime title.
 * Each row is drawn by EpisodeCardItem, which receives the caller's shared player state holders
 * unchanged, so those holders stay owned by the caller. Reading queueEpisodes here ties the list
 * to that state, so the rows are rebuilt when the queue changes.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the playlist sheet: a header with a close button, then one row per queued episode. Every
 * player state holder is passed unchanged to EpisodeCardItem. This function itself writes only
 * showPlaylistSheet.
 */
@Composable
internal fun PlayerEpisodeListContent(
  effectiveAnimeTitle: String,
  queueEpisodes: State<List<Episode>>,
  queueIndex: State<Int>,
  currentEpUrl: MutableState<String>,
  episodeProgressMap: State<Map<String, EpisodeProgressEntity>>,
  hasStartedPlayback: MutableState<Boolean>,
  scope: CoroutineScope,
  exoPlayer: ExoPlayer,
  playerViewModel: PlayerViewModel,
  effectiveAnimeId: String,
  effectivePosterUrl: String,
  currentEpTitle: MutableState<String>,
  currentStreamUrl: MutableState<String>,
  currentReferer: MutableState<String>,
  skipIntroDismissed: MutableState<Boolean>,
  skipOutroDismissed: MutableState<Boolean>,
  dynamicSkipInterval: MutableState<MediaSkipInterval?>,
  context: Context,
  showPlaylistSheet: MutableState<Boolean>,
  isSwitchingEpisode: MutableState<Boolean>,
  isBuffering: MutableState<Boolean>,
  switchingStatusText: MutableState<String>,
  duration: MutableLongState,
  currentPosition: MutableLongState,
  selectedCandidateServer: MutableState<String?>,
  selectedCandidateQuality: MutableState<String?>,
  autoNextDismissed: MutableState<Boolean>,
  countdownRemaining: MutableIntState,
  playbackError: MutableState<String?>,
  autoRecoveryAttempts: MutableIntState,
  formatRecoveryAttempts: MutableIntState,
) {
        // Playlist Sheet Listing
        val playlistTitle = if (AppBranding.flavor == "movindo" && queueEpisodes.value.size <= 1) {
            // Chosen only when the flavor is "movindo" and the queue holds zero or one item, e.g.
            // a single-item queue with title "X" gives "Pilihan Server (X)". A title made only of
            // spaces counts as blank, so the bare label is shown without an empty pair of
            // parentheses.
            if (effectiveAnimeTitle.isNotBlank()) "Pilihan Server ($effectiveAnimeTitle)" else "Pilihan Server"
        } else {
            // Used for every other flavor, and for "movindo" once the queue has two or more items.
            // For example, three queued episodes with an empty title give "Daftar Episode".
            if (effectiveAnimeTitle.isNotBlank()) "Daftar Episode ($effectiveAnimeTitle)" else "Daftar Episode"
        }
        // The column fills the sheet and stacks header, spacer and list from the top. Space that
        // the header and spacer leave free goes to the weighted LazyColumn below.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the close button to the far end of the header. The title group
            // sits at the start.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes the icon and title take the width that the close button leaves,
                // so a long title cannot push the button off the row.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A null contentDescription marks the icon as decorative, so accessibility
                    // services skip it and announce only the title text.
                    Icon(Icons.Default.PlaylistPlay, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
                    // With maxLines = 1 a long title stays on one line and is cut at the row's
                    // width instead of growing the header taller.
                    Text(
                        playlistTitle,
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
                // Closing only clears the shared flag. No playback or queue state is touched, so
                // reopening the sheet shows the same queue.
                IconButton(onClick = { showPlaylistSheet.value = false }) {
                    // Unlike the header icon, this one has a spoken description, because it is the
                    // sheet's only interactive control outside the list.
                    Icon(Icons.Default.Close, contentDescription = "Tutup", tint = Color.Gray)
                }
            }
            
            // Fixed gap between the header and the first episode row.
            Spacer(modifier = Modifier.height(10.dp))
            
            // weight(1f) gives the list all remaining height inside the column. The list alone
            // scrolls, while the header stays in place above it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The queue snapshot is read inside the list builder, so a change to queueEpisodes
                // re-runs this builder with the new list. An empty queue produces no rows but
                // keeps the header visible.
                val items = queueEpisodes.value
                // No key is given, so rows are identified by position. idx is the zero-based
                // position in the current queue, e.g. the third row receives index 2.
                itemsIndexed(items) { idx, episode ->
                    EpisodeCardItem(
                        index = idx,
                        episode = episode,
                        hasStartedPlayback = hasStartedPlayback,
                        scope = scope,
                        exoPlayer = exoPlayer,
                        currentEpUrl = currentEpUrl,
                        playerViewModel = playerViewModel,
                        effectiveAnimeId = effectiveAnimeId,
                        effectiveAnimeTitle = effectiveAnimeTitle,
                        effectivePosterUrl = effectivePosterUrl,
                        currentEpTitle = currentEpTitle,
                        currentStreamUrl = currentStreamUrl,
                        currentReferer = currentReferer,
                        skipIntroDismissed = skipIntroDismissed,
                        skipOutroDismissed = skipOutroDismissed,
                        dynamicSkipInterval = dynamicSkipInterval,
                        context = context,
                        queueIndex = queueIndex,
                        episodeProgressMap = episodeProgressMap,
                        showPlaylistSheet = showPlaylistSheet,
                        isSwitchingEpisode = isSwitchingEpisode,
                        isBuffering = isBuffering,
                        switchingStatusText = switchingStatusText,
                        duration = duration,
                        currentPosition = currentPosition,
                        selectedCandidateServer = selectedCandidateServer,
                        selectedCandidateQuality = selectedCandidateQuality,
                        autoNextDismissed = autoNextDismissed,
                        countdownRemaining = countdownRemaining,
                        playbackError = playbackError,
                        autoRecoveryAttempts = autoRecoveryAttempts,
                        formatRecoveryAttempts = formatRecoveryAttempts
                    )
                }
            }
        }
    }
