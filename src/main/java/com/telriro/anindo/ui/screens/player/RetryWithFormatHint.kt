/*
 * Reloads the stream URL with a container MIME hint picked from formatRecoveryAttempts, resuming
 * just before the last position; exceptions during the reload are swallowed.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

internal suspend fun retryWithFormatHint(
    exoPlayer: ExoPlayer,
    isBuffering: MutableState<Boolean>,
    formatRecoveryAttempts: MutableIntState,
    streamUrlState: MutableState<String>,
) {
    isBuffering.value = true
    val pos = try {
        exoPlayer.currentPosition
    } catch (e: Exception) {
        // If reading the position throws, playback restarts from the beginning.
        0L
    }

    // Each recovery attempt retries the stream with a different container hint
    val hint = when (formatRecoveryAttempts.intValue) {
        // Counts of 0, negative counts and counts of 3 and above all fall to the DASH hint.
        1 -> MimeTypes.APPLICATION_M3U8
        2 -> MimeTypes.VIDEO_MP4
        else -> MimeTypes.APPLICATION_MPD
    }

    delay(250L)
    try {
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        // Rewinds two seconds, clamped at zero: 1,500 ms resumes at 0, and 10,000 ms resumes at
        // 8,000.
        val seekTo = (pos - 2_000L).coerceAtLeast(0L)
        exoPlayer.setMediaItem(
            buildFlexibleMediaItem(streamUrlState.value, hint),
            seekTo
        )
        exoPlayer.prepare()
        exoPlayer.play()
    } catch (e: Exception) {
    }
}
