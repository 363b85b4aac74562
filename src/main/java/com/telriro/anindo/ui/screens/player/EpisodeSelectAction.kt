/*
 * Wraps everything needed to move playback to a chosen episode into a no-argument callable, so it
 * can be handed over as a playlist item's click handler. Calling it closes the playlist sheet
 * first. Only when the chosen episode is not the one already playing does it forward every
 * captured player, view-model and Compose state holder to switchEpisode, with the chosen episode
 * passed as nextEp. The holders are shared by reference with the code that built the action, so
 * writes made through them are seen there.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit, so an instance can be passed anywhere a plain lambda is expected.
 * Construction does no work, and isCurrent is fixed when the action is built, so the switch
 * decision reflects the state at that moment.
 */
internal class EpisodeSelectAction(
    private val isCurrent: Boolean,
    private val ep: Episode,
    private val showPlaylistSheet: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val hasStartedPlayback: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val playerViewModel: PlayerViewModel,
    private val effectiveAnimeId: String,
    private val effectiveAnimeTitle: String,
    private val effectivePosterUrl: String,
    private val context: Context,
    private val isSwitchingEpisode: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val switchingStatusText: MutableState<String>,
    private val currentEpUrl: MutableState<String>,
    private val duration: MutableLongState,
    private val currentEpTitle: MutableState<String>,
    private val currentPosition: MutableLongState,
    private val selectedCandidateServer: MutableState<String?>,
    private val selectedCandidateQuality: MutableState<String?>,
    private val currentStreamUrl: MutableState<String>,
    private val currentReferer: MutableState<String>,
    private val autoNextDismissed: MutableState<Boolean>,
    private val skipIntroDismissed: MutableState<Boolean>,
    private val skipOutroDismissed: MutableState<Boolean>,
    private val dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    private val countdownRemaining: MutableIntState,
    private val playbackError: MutableState<String?>,
    private val autoRecoveryAttempts: MutableIntState,
    private val formatRecoveryAttempts: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The sheet is closed even when the current episode is tapped, so selecting the playing
        // episode just dismisses the list.
        showPlaylistSheet.value = false
        // This guard keeps the episode that is already playing from being reloaded and from having
        // its playback state reset.
        if (!isCurrent) {
            // Every field is passed through under the same name; only ep is renamed, becoming
            // nextEp, the episode to switch to.
            switchEpisode(
                scope = scope,
                hasStartedPlayback = hasStartedPlayback,
                exoPlayer = exoPlayer,
                playerViewModel = playerViewModel,
                effectiveAnimeId = effectiveAnimeId,
                effectiveAnimeTitle = effectiveAnimeTitle,
                effectivePosterUrl = effectivePosterUrl,
                context = context,
                isSwitchingEpisode = isSwitchingEpisode,
                isBuffering = isBuffering,
                switchingStatusText = switchingStatusText,
                currentEpUrl = currentEpUrl,
                duration = duration,
                currentEpTitle = currentEpTitle,
                currentPosition = currentPosition,
                selectedCandidateServer = selectedCandidateServer,
                selectedCandidateQuality = selectedCandidateQuality,
                currentStreamUrl = currentStreamUrl,
                currentReferer = currentReferer,
                autoNextDismissed = autoNextDismissed,
                skipIntroDismissed = skipIntroDismissed,
                skipOutroDismissed = skipOutroDismissed,
                dynamicSkipInterval = dynamicSkipInterval,
                countdownRemaining = countdownRemaining,
                playbackError = playbackError,
                autoRecoveryAttempts = autoRecoveryAttempts,
                formatRecoveryAttempts = formatRecoveryAttempts,
                nextEp = ep
            )
        }
    }
}
