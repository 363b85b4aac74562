/*
 * Builds one clickable card in the player's episode list. It uses the queue index, the current
 * episode URL and saved progress to decide whether the card is highlighted and whether the episode
 * counts as watched. Drawing the inside of the card is left to EpisodeCardContent. The click
 * handler comes from EpisodeSelectAction, which receives the player, the view model and all the
 * mutable state holders it may update.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list, called with an episode and its index in the queue. All player
 * state comes in as state holders; it only reads queueIndex, currentEpUrl and
 * episodeProgressMap, and passes the rest on to the click action.
 */
@Composable
internal fun EpisodeCardItem(
    index: Int,
    episode: Episode,
    hasStartedPlayback: MutableState<Boolean>,
    scope: CoroutineScope,
    exoPlayer: ExoPlayer,
    currentEpUrl: MutableState<String>,
    playerViewModel: PlayerViewModel,
    effectiveAnimeId: String,
    effectiveAnimeTitle: String,
    effectivePosterUrl: String,
    currentEpTitle: MutableState<String>,
    currentStreamUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    skipIntroDismissed: MutableState<Boolean>,
    skipOutroDismissed: MutableState<Boolean>,
    dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    context: Context,
    queueIndex: State<Int>,
    episodeProgressMap: State<Map<String, EpisodeProgressEntity>>,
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
    formatRecoveryAttempts: MutableIntState
) {
        // An episode is current if either check matches. With index 3 and queueIndex 3 the card
        // highlights even when currentEpUrl points elsewhere, and a matching URL highlights it
        // whatever the index.
        val isCurrent = index == queueIndex.value || episode.url == currentEpUrl.value
        val progressEntity = episodeProgressMap.value[episode.url]
        // A missing progress entry counts as unwatched; only an entry with isCompleted set marks
        // the episode watched.
        val isWatched = progressEntity != null && progressEntity.isCompleted
        // The current card is filled with the theme's primary color at 18% alpha; every other card
        // uses surfaceCard.
        val cardColors = CardDefaults.cardColors(
            containerColor = if (isCurrent) 
                MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) 
            else 
                surfaceCard
        )
        // The border is 1dp on every card; only its color switches between primary and
        // borderSubtle.
        val cardBorder = BorderStroke(
            width = 1.dp, 
            color = if (isCurrent) MaterialTheme.colorScheme.primary else borderSubtle
        )
        // Width and corner shape are the same for every card; only the fill and border colors
        // depend on isCurrent.
        val modifier = Modifier.fillMaxWidth()
        val cardShape = RoundedCornerShape(10.dp)
        
        // Define onClick handler
        val onClick = remember(
            isCurrent, hasStartedPlayback, scope, exoPlayer, currentEpUrl, 
            playerViewModel, effectiveAnimeId, effectiveAnimeTitle, effectivePosterUrl,
            currentEpTitle, currentStreamUrl, currentReferer, skipIntroDismissed, 
            skipOutroDismissed, dynamicSkipInterval, context, episode
        ) {
            // EpisodeSelectAction runs during composition, not on tap, and its return value
            // becomes the card's onClick. It runs again only when one of the listed keys changes.
            // Holders absent from the key list, such as showPlaylistSheet or isBuffering, stay as
            // they were captured when it last ran.
            EpisodeSelectAction(
                isCurrent,
                episode,
                showPlaylistSheet,
                scope,
                hasStartedPlayback,
                exoPlayer,
                playerViewModel,
                effectiveAnimeId,
                effectiveAnimeTitle,
                effectivePosterUrl,
                context,
                isSwitchingEpisode,
                isBuffering,
                switchingStatusText,
                currentEpUrl,
                duration,
                currentEpTitle,
                currentPosition,
                selectedCandidateServer,
                selectedCandidateQuality,
                currentStreamUrl,
                currentReferer,
                autoNextDismissed,
                skipIntroDismissed,
                skipOutroDismissed,
                dynamicSkipInterval,
                countdownRemaining,
                playbackError,
                autoRecoveryAttempts,
                formatRecoveryAttempts
            )
        }

        // progressEntity may be null here; EpisodeCardContent receives it together with the
        // derived watched and current flags.
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = cardShape,
            colors = cardColors,
            border = cardBorder,
            content = { EpisodeCardContent(progressEntity, isWatched, episode, isCurrent) }
        )
}
