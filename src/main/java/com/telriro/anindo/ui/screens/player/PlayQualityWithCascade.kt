/*
 * Chooses and starts a video quality. normalizeQuality maps labels to four bands, and
 * scoreCandidate ranks a server candidate against a target. playQualityWithCascade first tries a
 * track switch inside the HLS stream. Failing that, it resolves the episode's candidates one at a
 * time on a coroutine and writes the outcome into the screen's shared state holders and the
 * session's failed-server set.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.model.StreamCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The qualities of the sheet, lowest first; a candidate's label is brought to one of them. */
private val QUALITY_BANDS = listOf("360p", "480p", "720p", "1080p")

/**
 * Brings a candidate's quality label to one of the sheet's rows by its height, in the bands of the
 * HLS tracks: "1080p Adaptive HLS" gives "1080p" and "540p" gives "480p". A label without a
 * height ("Auto") stays as it is.
 */
internal fun normalizeQuality(quality: String): String {
    // Lowercasing lets "720P" match, and the first three or four digits before "p" are the height.
    // "2160p" gives 2160 and so "1080p"; "Auto" has no match and comes back unchanged.
    val height = Regex("(\\d{3,4})p").find(quality.lowercase())?.groupValues?.get(1)?.toInt() ?: return quality
    return when {
        height >= 1080 -> "1080p"
        height >= 720 -> "720p"
        height >= 480 -> "480p"
        else -> "360p"
    }
}

/**
 * How well a candidate serves targetQuality, higher first: the quality itself, then the nearest
 * one; for "Auto" the highest. A server that failed this session comes last.
 */
internal fun scoreCandidate(candidate: StreamCandidate, targetQuality: String, failedServersInSession: Set<String>): Int {
    // -100 is below every other score, which ranges from -4 to 4.
    if (candidate.server in failedServersInSession) return -100
    val rank = QUALITY_BANDS.indexOf(normalizeQuality(candidate.quality))
    // For "Auto" the band index is the score, so 1080p scores 3, while an unbanded label scores 4
    // and ranks above all.
    if (targetQuality == "Auto") return if (rank < 0) QUALITY_BANDS.size else rank
    val target = QUALITY_BANDS.indexOf(targetQuality)
    // With target "720p" (index 2), 720p scores 4, 1080p or 480p score 3, 360p scores 2 and an
    // unbanded label scores -4. A target outside the bands has index -1.
    return if (rank < 0) -QUALITY_BANDS.size else QUALITY_BANDS.size - Math.abs(rank - target)
}

/**
 * Plays targetLabel ("Auto", "1080p", ...): an HLS stream that carries that height switches its
 * track; otherwise the episode's candidates are tried from the best match down (the cascade), each
 * resolved in turn, until one gives a stream, which is loaded at resumePositionMs. A quick switch
 * takes a candidate even when it resolves to the stream already playing; a recovery (not quick)
 * skips that stream, as it is the one that failed. Candidates that do not resolve count as failed
 * servers for the session. When none is left, playbackError tells so.
 */
internal fun playQualityWithCascade(
    scope: CoroutineScope,
    exoPlayer: ExoPlayer,
    hasHlsVideoTracks: Boolean,
    context: Context,
    failedServersInSession: MutableSet<String>,
    videoGroups: List<Tracks.Group>,
    streamCandidates: State<List<StreamCandidate>>,
    isLoadingCandidates: State<Boolean>,
    isBuffering: MutableState<Boolean>,
    switchingStatusText: MutableState<String>,
    preferredTargetQuality: MutableState<String>,
    selectedCandidateQuality: MutableState<String?>,
    isSwitchingCandidate: MutableState<Boolean>,
    currentStreamUrl: MutableState<String>,
    currentEpUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    selectedCandidateServer: MutableState<String?>,
    dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    playbackError: MutableState<String?>,
    autoRecoveryAttempts: MutableIntState,
    formatRecoveryAttempts: MutableIntState,
    targetLabel: String,
    isQuickSwitch: Boolean,
    resumePositionMs: Long = exoPlayer.currentPosition
) {
    preferredTargetQuality.value = targetLabel
    if (hasHlsVideoTracks) {
        val track = videoGroups.firstNotNullOfOrNull { group ->
            (0 until group.length).firstOrNull { normalizeQuality("${group.getTrackFormat(it).height}p") == targetLabel }?.let { group to it }
        }
        // "Auto" clears the video overrides and gives track choice back to the player, while a
        // match pins that one track. Neither case loads a new stream. A non-Auto target with no
        // matching track falls through to the cascade.
        if (targetLabel == "Auto" || track != null) {
            exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon().apply {
                clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                track?.let { (group, index) -> addOverride(TrackSelectionOverride(group.mediaTrackGroup, index)) }
            }.build()
            selectedCandidateQuality.value = if (targetLabel == "Auto") null else targetLabel
            return
        }
    }
    // The resume point is a default argument read at the call, so the wait and the resolution
    // below do not shift it.
    scope.launch {
        isSwitchingCandidate.value = true
        isBuffering.value = true
        switchingStatusText.value = "Mencari server $targetLabel..."
        // The servers may still be loading; the cascade waits for them.
        while (isLoadingCandidates.value && streamCandidates.value.isEmpty()) delay(200)
        val comparator = if (targetLabel == "Auto") AutoScoreComparator(failedServersInSession)
            else NormalizedScoreComparator(normalizeQuality(targetLabel), failedServersInSession)
        // Servers already failed this session are dropped before sorting, so each cascade tries
        // only untried or working ones.
        for (candidate in streamCandidates.value.filter { it.server !in failedServersInSession }.sortedWith(comparator)) {
            switchingStatusText.value = "Menghubungkan ${candidate.server}..."
            val result = withContext(Dispatchers.IO) { playQualityCandidateStream(candidate) }
            // Marking the server failed in the shared set makes later cascades in this screen skip
            // it.
            if (result == null || result.url.isBlank()) {
                failedServersInSession.add(candidate.server)
                continue
            }
            // A recovery that lands on the URL already playing moves on without marking the server
            // failed.
            if (!isQuickSwitch && result.url == currentStreamUrl.value) continue
            currentStreamUrl.value = result.url
            // Without a referer from the server, the episode page URL is sent instead.
            currentReferer.value = result.referer ?: currentEpUrl.value
            // Once a server is chosen, the screen's remembered-quality effect stops starting
            // another cascade, because that effect requires selectedCandidateServer to be null.
            selectedCandidateServer.value = candidate.server
            selectedCandidateQuality.value = normalizeQuality(candidate.quality)
            playbackError.value = null
            formatRecoveryAttempts.intValue = 0
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.setMediaItem(buildFlexibleMediaItem(result.url), resumePositionMs)
            exoPlayer.prepare()
            exoPlayer.play()
            isSwitchingCandidate.value = false
            return@launch
        }
        // Reached when every candidate failed or repeated the current stream, or when the list was
        // still empty after loading ended.
        isSwitchingCandidate.value = false
        isBuffering.value = false
        playbackError.value = "Tidak ada server yang bisa memutar kualitas $targetLabel."
    }
}
