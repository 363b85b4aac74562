package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.player.PlaybackQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plays nextEp in scope: saves where the episode being left stopped, moves the queue to nextEp,
 * resolves its stream (a local file path plays as it is) and starts it at its saved position,
 * unless it was watched to the end. Then the episode's servers are listed and the next episode is
 * pre-warmed. Every per-episode state is reset for the new episode.
 */
internal fun switchEpisode(
    scope: CoroutineScope,
    hasStartedPlayback: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    playerViewModel: PlayerViewModel,
    effectiveAnimeId: String,
    effectiveAnimeTitle: String,
    effectivePosterUrl: String,
    context: Context,
    isSwitchingEpisode: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    switchingStatusText: MutableState<String>,
    currentEpUrl: MutableState<String>,
    duration: MutableLongState,
    currentEpTitle: MutableState<String>,
    currentPosition: MutableLongState,
    selectedCandidateServer: MutableState<String?>,
    selectedCandidateQuality: MutableState<String?>,
    currentStreamUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    autoNextDismissed: MutableState<Boolean>,
    skipIntroDismissed: MutableState<Boolean>,
    skipOutroDismissed: MutableState<Boolean>,
    dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    countdownRemaining: MutableIntState,
    playbackError: MutableState<String?>,
    autoRecoveryAttempts: MutableIntState,
    formatRecoveryAttempts: MutableIntState,
    nextEp: Episode
) {
    scope.launch {
        if (hasStartedPlayback.value && currentEpUrl.value.isNotBlank() && currentEpUrl.value != nextEp.url) {
            playerViewModel.saveProgress(
                animeId = effectiveAnimeId,
                animeTitle = effectiveAnimeTitle,
                animePosterUrl = effectivePosterUrl,
                episodeUrl = currentEpUrl.value,
                episodeTitle = currentEpTitle.value,
                positionMs = exoPlayer.currentPosition,
                durationMs = exoPlayer.duration
            )
        }
        PlaybackQueue.episodes.value.indexOfFirst { it.url == nextEp.url }.takeIf { it >= 0 }?.let { PlaybackQueue.moveToIndex(it) }
        isSwitchingEpisode.value = true
        isBuffering.value = true
        hasStartedPlayback.value = true
        switchingStatusText.value = "Memuat ${nextEp.title}..."
        exoPlayer.stop()
        currentEpUrl.value = nextEp.url
        currentEpTitle.value = nextEp.title
        dynamicSkipInterval.value = nextEp.skipInterval
        autoNextDismissed.value = false
        skipIntroDismissed.value = false
        skipOutroDismissed.value = false
        countdownRemaining.intValue = -1
        playbackError.value = null
        autoRecoveryAttempts.intValue = 0
        formatRecoveryAttempts.intValue = 0
        duration.longValue = 0L
        currentPosition.longValue = 0L
        selectedCandidateServer.value = null
        selectedCandidateQuality.value = null
        try {
            // The downloads tab hands over the file's path instead of an episode page.
            val isLocalFile = nextEp.url.startsWith("/") || nextEp.url.startsWith("file:")
            val stream = if (isLocalFile) StreamResult(nextEp.url, null) else resolveStreamResult(playerViewModel, nextEp, PlaybackQueue.provider)
            if (stream == null || stream.url.isBlank()) {
                playbackError.value = "Server video untuk ${nextEp.title} tidak ditemukan."
                return@launch
            }
            currentStreamUrl.value = stream.url
            currentReferer.value = stream.referer ?: nextEp.url
            val saved = if (isLocalFile) null else playerViewModel.getEpisodeProgress(nextEp.url)
            exoPlayer.setMediaItem(buildFlexibleMediaItem(stream.url), saved?.takeIf { !it.isCompleted }?.playbackPositionMs ?: 0L)
            exoPlayer.prepare()
            exoPlayer.play()
            if (!isLocalFile) {
                playerViewModel.loadStreamCandidates(nextEp, PlaybackQueue.provider)
                PlaybackQueue.nextEpisode?.let { playerViewModel.prewarmNextEpisode(it, PlaybackQueue.provider) }
            }
        } catch (e: Exception) {
            playbackError.value = e.message ?: "Gagal memuat ${nextEp.title}"
        } finally {
            isSwitchingEpisode.value = false
        }
    }
}
