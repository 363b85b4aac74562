package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import kotlinx.coroutines.delay

/**
 * Restarts the current stream from shortly before lastPos. Any exception during the restart is
 * discarded.
 */
internal suspend fun retryPlayback(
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

        // The view ignores being handed the player it already holds, so it lets go of it first
        // and takes it back, attaching its surface again.
        playerViewRefState.value?.player = null
        playerViewRefState.value?.player = exoPlayer

        // Rewinds 4 s, or 6 s after more than one attempt. For example, lastPos 3000 seeks to 0
        // and never goes negative.
        val rewindMs = if (autoRecoveryAttempts.intValue > 1) 6_000L else 4_000L
        val seekTo = (lastPos - rewindMs).coerceAtLeast(0L)
        // From the second attempt on, force an MP4 hint for MP4 URLs; otherwise use the builder's default hint
        val mediaItem = if (autoRecoveryAttempts.intValue >= 2 && streamUrlState.value.contains(".mp4", ignoreCase = true)) {
            buildFlexibleMediaItem(streamUrlState.value, MimeTypes.VIDEO_MP4)
        } else {
            buildFlexibleMediaItem(streamUrlState.value)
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
