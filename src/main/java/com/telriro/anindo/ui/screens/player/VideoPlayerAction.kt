/*
 * Packs the video player's episode, ExoPlayer, view model, coroutine scope and Compose state
 * holders into a no-argument function object. Calling it passes every captured value by name to
 * onVideoPlayerAction and returns that function's result, which is null. Plain values such as the
 * episode, the id strings and the prompt string are fixed when the object is built. The
 * MutableState, MutableIntState and MutableLongState holders are shared with whoever created them,
 * so the object sees later writes to them.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.telriro.anindo.core.model.Episode

import kotlinx.coroutines.CoroutineScope

/**
 * Because MutableState<*> is star-projected, a value can be read through these fields only as Any?
 * and cannot be assigned without a cast; the String fields and episode are captured at
 * construction, so a new instance is needed to reflect a changed id or prompt.
 */
private class VideoPlayerAction(
    private val episode: Episode,
    private val seekAccumulatedSeconds: MutableLongState,
    private val scope: CoroutineScope,
    private val seekRippleSide: MutableState<*>,
    private val player: ExoPlayer?,
    private val model: PlayerViewModel,
    private val showWatchedPrompt: String,
    private val playerEpisodeId: String,
    private val initialMediaId: String,
    private val context: Context,
    private val controlsVisible: MutableState<*>,
    private val showSpeedMenu: MutableState<*>,
    private val showQualityMenu: MutableState<*>,
    private val showEpisodeList: MutableState<*>,
    private val currentPositionMs: MutableLongState,
    private val totalDurationMs: MutableState<*>,
    private val bufferedDurationMs: MutableLongState,
    private val isBuffering: MutableState<*>,
    private val isPlaying: MutableState<*>,
    private val isUserSeeking: MutableState<*>,
    private val playbackError: MutableState<*>,
    private val isLoading: MutableState<*>,
    private val streamCandidates: MutableState<*>,
    private val selectedCandidate: MutableState<*>,
    private val selectedQualityLabel: MutableState<*>,
    private val autoQualityRetryCount: MutableIntState,
    private val lastPlayedPositionMs: MutableState<*>,
    private val selectedSpeedIndex: MutableIntState,
    private val currentEpisodeIndex: MutableIntState,
) : () -> Any? {
    /**
     * Every field is passed by name, so reordering the handler's parameters does not mismatch
     * arguments; a new field must be added both to the constructor and to this call.
     */
    override fun invoke(): Any? = onVideoPlayerAction(
        episode = episode,
        seekAccumulatedSeconds = seekAccumulatedSeconds,
        scope = scope,
        seekRippleSide = seekRippleSide,
        player = player,
        model = model,
        showWatchedPrompt = showWatchedPrompt,
        playerEpisodeId = playerEpisodeId,
        initialMediaId = initialMediaId,
        context = context,
        controlsVisible = controlsVisible,
        showSpeedMenu = showSpeedMenu,
        showQualityMenu = showQualityMenu,
        showEpisodeList = showEpisodeList,
        currentPositionMs = currentPositionMs,
        totalDurationMs = totalDurationMs,
        bufferedDurationMs = bufferedDurationMs,
        isBuffering = isBuffering,
        isPlaying = isPlaying,
        isUserSeeking = isUserSeeking,
        playbackError = playbackError,
        isLoading = isLoading,
        streamCandidates = streamCandidates,
        selectedCandidate = selectedCandidate,
        selectedQualityLabel = selectedQualityLabel,
        autoQualityRetryCount = autoQualityRetryCount,
        lastPlayedPositionMs = lastPlayedPositionMs,
        selectedSpeedIndex = selectedSpeedIndex,
        currentEpisodeIndex = currentEpisodeIndex,
    )
}

/**
 * The body is just null: no parameter is read and no state holder is written, so invoking a
 * VideoPlayerAction does nothing beyond returning null.
 */
private fun onVideoPlayerAction(
    episode: Episode, seekAccumulatedSeconds: MutableLongState, scope: CoroutineScope, seekRippleSide: MutableState<*>,
    player: ExoPlayer?, model: PlayerViewModel, showWatchedPrompt: String, playerEpisodeId: String, initialMediaId: String,
    context: Context, controlsVisible: MutableState<*>, showSpeedMenu: MutableState<*>, showQualityMenu: MutableState<*>,
    showEpisodeList: MutableState<*>, currentPositionMs: MutableLongState, totalDurationMs: MutableState<*>,
    bufferedDurationMs: MutableLongState, isBuffering: MutableState<*>, isPlaying: MutableState<*>, isUserSeeking: MutableState<*>,
    playbackError: MutableState<*>, isLoading: MutableState<*>, streamCandidates: MutableState<*>, selectedCandidate: MutableState<*>,
    selectedQualityLabel: MutableState<*>, autoQualityRetryCount: MutableIntState, lastPlayedPositionMs: MutableState<*>,
    selectedSpeedIndex: MutableIntState, currentEpisodeIndex: MutableIntState,
): Any? = null
