/*
 * Recovers playback after a server fails by marking the current server as failed and then taking
 * one of two paths. With candidates available or still loading, it hands the retry to the quality
 * cascade; otherwise it fetches one alternative stream and loads it directly. All coordination
 * runs through the Compose state holders passed in. The failed-server set is mutated here so later
 * picks see it, and the URL, referer, error and counter states are set before the player reloads.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.model.StreamCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun retryWithNextServer(
    exoPlayer: ExoPlayer,
    selectedCandidateServer: MutableState<String?>,
    failedServersInSession: MutableSet<String>,
    streamCandidates: State<List<StreamCandidate>>,
    isLoadingCandidates: State<Boolean>,
    preferredTargetQuality: MutableState<String>,
    scope: CoroutineScope,
    hasHlsVideoTracks: Boolean,
    context: Context,
    videoGroups: List<Tracks.Group>,
    isBuffering: MutableState<Boolean>,
    switchingStatusText: MutableState<String>,
    selectedCandidateQuality: MutableState<String?>,
    isSwitchingCandidate: MutableState<Boolean>,
    currentStreamUrl: MutableState<String>,
    currentEpUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    playbackError: MutableState<String?>,
    autoRecoveryAttempts: MutableIntState,
    formatRecoveryAttempts: MutableIntState,
    currentEpTitle: MutableState<String>,
) {
    // Reading the position may throw, so the fallback of 0 restarts from the beginning instead of
    // aborting the retry.
    val currentPos = try { exoPlayer.currentPosition } catch (e: Exception) { 0L }
    // Added before the cascade runs so the set it receives already includes this server; with no
    // server selected, nothing is added.
    selectedCandidateServer.value?.let { failedServersInSession.add(it) }

    // A list that is still loading also takes the cascade path, so an empty list at this moment is
    // not treated as having no candidates.
    if (streamCandidates.value.isNotEmpty() || isLoadingCandidates.value) {
        val target = preferredTargetQuality.value
        // The resume position backs up two seconds: a failure at 45000 ms resumes at 43000 ms,
        // while one at 1500 ms gives -500 and is clamped to 0.
        playQualityWithCascade(
            targetLabel = target,
            isQuickSwitch = false,
            resumePositionMs = (currentPos - 2000L).coerceAtLeast(0L),
            scope = scope,
            exoPlayer = exoPlayer,
            hasHlsVideoTracks = hasHlsVideoTracks,
            context = context,
            failedServersInSession = failedServersInSession,
            videoGroups = videoGroups,
            streamCandidates = streamCandidates,
            isLoadingCandidates = isLoadingCandidates,
            isBuffering = isBuffering,
            switchingStatusText = switchingStatusText,
            preferredTargetQuality = preferredTargetQuality,
            selectedCandidateQuality = selectedCandidateQuality,
            isSwitchingCandidate = isSwitchingCandidate,
            currentStreamUrl = currentStreamUrl,
            currentEpUrl = currentEpUrl,
            currentReferer = currentReferer,
            selectedCandidateServer = selectedCandidateServer,
            dynamicSkipInterval = dynamicSkipInterval,
            playbackError = playbackError,
            autoRecoveryAttempts = autoRecoveryAttempts,
            formatRecoveryAttempts = formatRecoveryAttempts
        )
    } else {
        // No candidate list to cascade through: try a single alternative stream for the episode
        isBuffering.value = true
        switchingStatusText.value = "Mencoba jalur video alternatif..."
        // The short pause before the lookup lets the status text appear.
        delay(400)

        // The alternative lookup runs on the IO dispatcher, off the main thread. It throws when the
        // episode has no server left (or its site is down), which counts as no alternative.
        val altResult = try {
            withContext(Dispatchers.IO) {
                resolveAltStream(
                    epUrlState = currentEpUrl,
                    epTitleState = currentEpTitle
                )
            }
        } catch (e: Exception) {
            null
        }
        // The same URL as the one that just failed would replay the failing stream, so it counts
        // as no alternative, as does a blank URL.
        if (altResult != null && altResult.url.isNotBlank() && altResult.url != currentStreamUrl.value) {
            currentStreamUrl.value = altResult.url
            // The episode page URL serves as referer when the alternative supplies none.
            currentReferer.value = altResult.referer ?: currentEpUrl.value
            playbackError.value = null
            // The new stream starts with a fresh format-recovery count, while autoRecoveryAttempts
            // is left as it is.
            formatRecoveryAttempts.intValue = 0

            val resumePos = (currentPos - 2000L).coerceAtLeast(0L)
            // Stopping and clearing first leaves only the new item queued, and setMediaItem with
            // resumePos starts it at the backed-up position.
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.setMediaItem(buildFlexibleMediaItem(altResult.url), resumePos)
            exoPlayer.prepare()
            exoPlayer.play()
        } else {
            // Nothing else to play: the error view offers back, the server list and a retry.
            isBuffering.value = false
            playbackError.value = "Server video tidak merespons atau format tidak didukung."
        }
    }
}
