/*
 * Mirrors ExoPlayer events into caller-owned Compose state and drives recovery and auto-advance
 * for the player screen. Track, playing, buffering and duration changes are copied into the state
 * holders. Reaching READY clears the error and resets both retry counters. Reaching ENDED saves
 * progress and may call switchEpisode for the next episode. Video size changes refresh the
 * picture-in-picture params. Errors are classified in a fixed order (codec, then format, then
 * server), and each class launches a retry coroutine in scope until its counter reaches three;
 * after that, a message is written to playbackError.
 */
package com.telriro.anindo.ui.screens.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.model.StreamCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every mutable value is a holder passed in, so writes here are seen by
 * the composable and by the helper functions that receive the same holders.
 */
class PlayerListener(
    private val availableTracks: MutableState<Tracks?>,
    private val exoPlayer: ExoPlayer,
    private val playerViewModel: PlayerViewModel,
    private val effectiveAnimeId: String,
    private val effectiveAnimeTitle: String,
    private val effectivePosterUrl: String,
    private val autoNextDismissed: MutableState<Boolean> ,
    private val isSwitchingEpisode: MutableState<Boolean> ,
    private val isAutoNextEpisode: Boolean,
    private val hasNextEp: Boolean,
    private val isBuffering: MutableState<Boolean> ,
    private val duration: MutableLongState ,
    private val nextEp: Episode?,
    private val scope: CoroutineScope,
    private val hasStartedPlayback: MutableState<Boolean> ,
    private val context: Context,
    private val switchingStatusText: MutableState<String> ,
    private val currentEpUrl: MutableState<String> ,
    private val currentPosition: MutableLongState ,
    private val selectedCandidateServer: MutableState<String?> ,
    private val selectedCandidateQuality: MutableState<String?> ,
    private val currentStreamUrl: MutableState<String> ,
    private val currentReferer: MutableState<String> ,
    private val skipIntroDismissed: MutableState<Boolean> ,
    private val skipOutroDismissed: MutableState<Boolean> ,
    private val dynamicSkipInterval: MutableState<MediaSkipInterval?> ,
    private val countdownRemaining: MutableIntState ,
    private val playbackError: MutableState<String?> ,
    private val currentEpTitle: MutableState<String> ,
    private val isPlaying: MutableState<Boolean> ,
    private val canAutoEnterPip: Boolean,
    private val activity: Activity?,
    private val playerViewRef: MutableState<PlayerView?>,
    private val failedServersInSession: MutableSet<String>,
    private val streamCandidates: State<List<StreamCandidate>>,
    private val isLoadingCandidates: State<Boolean>,
    private val preferredTargetQuality: MutableState<String>,
    private val hasHlsVideoTracks: Boolean,
    private val videoGroups: List<Tracks.Group>,
    private val isSwitchingCandidate: MutableState<Boolean>,
    private val autoRecoveryAttempts: MutableIntState,
    private val formatRecoveryAttempts: MutableIntState
) : Player.Listener {


    override fun onTracksChanged(tracks: Tracks) {
        // The whole Tracks object replaces the previous one on each change.
        availableTracks.value = tracks
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Buffering is true only in STATE_BUFFERING, so every other state clears it.
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            // Media3 reports an unknown duration as a negative value, so it is clamped to 0, which
            // the ENDED branch then treats as unknown.
            duration.longValue = exoPlayer.duration.coerceAtLeast(0L)
            playbackError.value = null
            // Both counters reset once playback is ready, so each stream that reaches READY gets
            // up to three fresh attempts per counter.
            autoRecoveryAttempts.intValue = 0
            formatRecoveryAttempts.intValue = 0
        } else if (playbackState == Player.STATE_ENDED) {
            // Progress is saved only when an episode URL is known and a positive duration was
            // captured at READY; both trailing arguments carry that duration.
            if (currentEpUrl.value.isNotBlank() && duration.longValue > 0L) {
                playerViewModel.saveProgress(
                    effectiveAnimeId,
                    effectiveAnimeTitle,
                    effectivePosterUrl,
                    currentEpUrl.value,
                    currentEpTitle.value,
                    "",
                    duration.longValue,
                    duration.longValue
                )
            }
            // The switching flag is read first so that an ENDED event during an ongoing episode
            // switch cannot start a second one.
            val savedIsSwitching = isSwitchingEpisode.value
            // Auto-advance needs the setting on, a next episode present and non-null, and
            // autoNextDismissed still false.
            if (isAutoNextEpisode && hasNextEp && !autoNextDismissed.value && nextEp != null && !savedIsSwitching) {
                switchEpisode(
                    scope, hasStartedPlayback, exoPlayer,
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
                    formatRecoveryAttempts,
                    nextEp
                )
            }
        }
    }

    override fun onIsPlayingChanged(isP: Boolean) {
        isPlaying.value = isP
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero dimensions are skipped because no ratio can be formed. Example: 1920x1080 gives
        // about 1.78, inside the range, so the PiP ratio becomes 1920/1080.
        if (videoSize.width > 0 && videoSize.height > 0) {
            val videoRatio = videoSize.width.toFloat() / videoSize.height.toFloat()
            // Picture-in-picture only accepts aspect ratios within this range
            if (videoRatio in 0.42f..2.39f) {
                // PictureInPictureParams exists only from API 26, and auto-enter only from API 31,
                // hence the two version checks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        val pipRatio = Rational(videoSize.width, videoSize.height)
                        val pipParamsBuilder = PictureInPictureParams.Builder()
                            .setAspectRatio(pipRatio)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pipParamsBuilder.setAutoEnterEnabled(canAutoEnterPip)
                        }
                        // With a null activity, the built params are not applied.
                        activity?.setPictureInPictureParams(pipParamsBuilder.build())
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Cleared first so the buffering indicator stops whatever branch follows.
        isBuffering.value = false
        // The code name, cause message and error message are all matched as substrings, so an
        // error can be classified even when its numeric code is not in the explicit list.
        val cause = error.cause
        val causeMsg = cause?.message ?: ""
        val errorMsg = error.message ?: ""
        val errCodeName = error.errorCodeName

        // Decoder, renderer and audio sink failures are retried from the current position
        val isCodecError = error.errorCode in listOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED,
            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
        ) || errCodeName.contains("DECODER") || errCodeName.contains("AUDIO") || errCodeName.contains("VIDEO") || errCodeName.contains("RENDERER") || errCodeName.contains("PROCESSING") ||
                causeMsg.contains("MediaCodec", ignoreCase = true) || causeMsg.contains("AudioSink", ignoreCase = true) || causeMsg.contains("VideoSink", ignoreCase = true) || causeMsg.contains("MediaCodecVideoRenderer", ignoreCase = true) || causeMsg.contains("MediaCodecAudioRenderer", ignoreCase = true) || causeMsg.contains("Surface", ignoreCase = true) || causeMsg.contains("BufferQueue", ignoreCase = true) ||
                errorMsg.contains("MediaCodec", ignoreCase = true) || errorMsg.contains("MediaCodecVideoRenderer", ignoreCase = true) || errorMsg.contains("MediaCodecAudioRenderer", ignoreCase = true) || errorMsg.contains("AudioTrack", ignoreCase = true)

        // Codec checks run first, so a code name containing both AUDIO and SOURCE is retried as a
        // codec error. Example: with autoRecoveryAttempts at 2, it becomes 3 and a retry launches;
        // the next codec error sees 3 and falls through to the later checks.
        if (isCodecError && autoRecoveryAttempts.intValue < 3) {
            autoRecoveryAttempts.intValue++
            var savedPos = 0L
            // If reading the position throws, the retry starts from 0.
            try { savedPos = exoPlayer.currentPosition } catch (e: Exception) {}
            // The return after launching skips the later branches, so playbackError is not set
            // while a retry is pending.
            scope.launch {
                retryPlayback(exoPlayer, savedPos, playerViewRef, autoRecoveryAttempts, currentStreamUrl)
            }
            return
        }

        // Also reached by codec errors whose retries are used up, so such an error can still match
        // here or as a server error.
        val isFormatError = errCodeName.contains("PARSING") || errCodeName.contains("EXTRACTOR") ||
                causeMsg.contains("None of the available extractors", ignoreCase = true) || causeMsg.contains("UnrecognizedInputFormatException", ignoreCase = true) || causeMsg.contains("ParserException", ignoreCase = true) || errorMsg.contains("extractor", ignoreCase = true)

        // Format retries use their own counter and need a stream URL to retry against; with a
        // blank URL the error falls through.
        if (isFormatError && formatRecoveryAttempts.intValue < 3 && currentStreamUrl.value.isNotBlank()) {
            formatRecoveryAttempts.intValue++
            scope.launch {
                retryWithFormatHint(exoPlayer, isBuffering, formatRecoveryAttempts, currentStreamUrl)
            }
            return
        }

        // Server errors share autoRecoveryAttempts with codec errors, so codec retries already
        // spent reduce the server retries left before the next READY.
        val isServerError = errCodeName.contains("NETWORK") || errCodeName.contains("SOURCE") ||
                causeMsg.contains("Unable to connect", ignoreCase = true) || errorMsg.contains("Source error", ignoreCase = true)

        // retryWithNextServer is handed failedServersInSession, the candidate list and the server,
        // quality, stream URL and referer holders, along with both counters.
        if (isServerError && autoRecoveryAttempts.intValue < 3 && currentEpUrl.value.isNotBlank()) {
            autoRecoveryAttempts.intValue++
            scope.launch {
                retryWithNextServer(
                    exoPlayer, selectedCandidateServer, failedServersInSession,
                    streamCandidates, isLoadingCandidates, preferredTargetQuality,
                    scope, hasHlsVideoTracks, context, videoGroups, isBuffering,
                    switchingStatusText, selectedCandidateQuality, isSwitchingCandidate,
                    currentStreamUrl, currentEpUrl, currentReferer, dynamicSkipInterval,
                    playbackError, autoRecoveryAttempts, formatRecoveryAttempts, currentEpTitle
                )
            }
            return
        }

        // Reached only when no retry was launched. NETWORK wins over SOURCE when both match;
        // anything else shows the exception message or, if that is absent, one built from the code
        // name.
        val msg = when {
            errCodeName.contains("NETWORK") || causeMsg.contains("Unable to connect", ignoreCase = true) -> "Koneksi jaringan gagal / server diblokir. Coba server mirror lain."
            errCodeName.contains("SOURCE") || errorMsg.contains("Source error", ignoreCase = true) -> "Server video tidak merespons atau format tidak didukung."
            else -> error.message ?: "Gagal memutar video (${error.errorCodeName})"
        }
        // This is the only branch that sets playbackError here, since every retry branch returns
        // before it.
        playbackError.value = msg
    }
}
