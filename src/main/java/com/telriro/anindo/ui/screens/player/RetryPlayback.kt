package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import kotlinx.coroutines.delay

/**
 * Restarts the current stream from shortly before lastPos. Any exception during the restart is
 * discarded.
 */
private suspend fun retryPlayback(
    exoPlayer: ExoPlayer,
    lastPos: Long,
    playerViewRefState: MutableState<PlayerView?>,
    autoRecoveryAttempts: MutableIntState,
    streamUrlState: MutableState<String>,
) {
    delay(250L)
    try {
        exoPlayer.clearVideoSurface()
        exoPlayer.stop()
        exoPlayer.clearMediaItems()

        playerViewRef(playerViewRefState)?.player = exoPlayer

        // Rewinds 4 s, or 6 s after more than one attempt. For example, lastPos 3000 seeks to 0
        // and never goes negative.
        val rewindMs = if (autoRecoveryCount(autoRecoveryAttempts) > 1) 6_000L else 4_000L
        val seekTo = (lastPos - rewindMs).coerceAtLeast(0L)
        // From the second attempt on, force an MP4 hint for MP4 URLs; otherwise use the builder's default hint
        val mediaItem = if (autoRecoveryCount(autoRecoveryAttempts) >= 2 && streamUrl(streamUrlState).contains(".mp4", ignoreCase = true)) {
            buildFlexibleMediaItem(streamUrl(streamUrlState), "video/mp4")
        } else {
            buildFlexibleMediaItem(streamUrl(streamUrlState))
        }
        exoPlayer.setMediaItem(
            mediaItem,
            seekTo
        )
        exoPlayer.prepare()
        exoPlayer.play()
    } catch (e: Exception) {
    }
}
