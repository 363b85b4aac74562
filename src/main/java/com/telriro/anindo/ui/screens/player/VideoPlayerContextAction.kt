/*
 * Wraps the player, manual quality list, seek flags and selected-candidate state into a function
 * of Context that forwards everything, plus the given Context, to onVideoPlayerContext and returns
 * its result, which is null.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * allowSeeking and qualityFallbackApplied are Booleans fixed at construction, whereas
 * pendingSeekMs and selectedCandidate are state holders shared with the creator.
 */
private class VideoPlayerContextAction(
    private val player: ExoPlayer?,
    private val manualQualities: List<*>,
    private val allowSeeking: Boolean,
    private val pendingSeekMs: MutableIntState,
    private val qualityFallbackApplied: Boolean,
    private val selectedCandidate: MutableState<*>,
) : (Context) -> Any? {
    override fun invoke(it: Context): Any? = onVideoPlayerContext(
        player = player,
        manualQualities = manualQualities,
        allowSeeking = allowSeeking,
        pendingSeekMs = pendingSeekMs,
        qualityFallbackApplied = qualityFallbackApplied,
        selectedCandidate = selectedCandidate,
        it = it
    )
}

private fun onVideoPlayerContext(
    player: ExoPlayer?, manualQualities: List<*>, allowSeeking: Boolean, pendingSeekMs: MutableIntState,
    qualityFallbackApplied: Boolean, selectedCandidate: MutableState<*>, it: Context,
): Any? = null
