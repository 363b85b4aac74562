package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.player.PlaybackQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The error view's retry: resolves the current episode's stream again and reloads it at
 * resumePositionMs with fresh recovery budgets. When the episode resolves to nothing, the stream
 * that was playing is loaded again.
 */
internal suspend fun resumePlayback(
    player: ExoPlayer,
    resumePositionMs: Long,
    switchingStatusText: MutableState<String>,
    currentEpUrl: MutableState<String>,
    currentEpTitle: MutableState<String>,
    currentStreamUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    autoRecoveryAttempts: MutableIntState,
    formatRecoveryAttempts: MutableIntState,
) {
    switchingStatusText.value = "Memuat ulang video..."
    val result = try {
        withContext(Dispatchers.IO) { resolveStream(currentEpUrl.value, PlaybackQueue.provider, currentEpTitle) }
    } catch (e: Exception) {
        null
    }
    result?.let {
        currentStreamUrl.value = it.url
        currentReferer.value = it.referer ?: currentEpUrl.value
    }
    autoRecoveryAttempts.intValue = 0
    formatRecoveryAttempts.intValue = 0
    player.stop()
    player.clearMediaItems()
    player.setMediaItem(buildFlexibleMediaItem(currentStreamUrl.value), resumePositionMs)
    player.prepare()
    player.play()
}
