/*
 * Bundles one quality key with the player's shared Compose state holders, ExoPlayer, coroutine
 * scope and preferences into a single no-argument callable that a click can trigger. Invoking it
 * hides the quality sheet, stores the key under "preferred_quality" only when rememberServerConfig
 * is set, and then hands every reference to playQualityWithCascade. The holders themselves are
 * forwarded, not their current values, so that call receives the same objects the screen observes.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.model.StreamCandidate
import kotlinx.coroutines.CoroutineScope

/**
 * Click action for the quality resKey. It closes the quality sheet, may save the choice first, then
 * passes all player state to playQualityWithCascade.
 */
internal class QualityCascadeAction(
    private val sharedPrefs: SharedPreferences,
    private val resKey: String,
    private val showQualitySheet: MutableState<Boolean>,
    private val rememberServerConfig: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val hasHlsVideoTracks: Boolean,
    private val context: Context,
    private val failedServersInSession: MutableSet<String>,
    private val videoGroups: List<Tracks.Group>,
    private val streamCandidates: State<List<StreamCandidate>>,
    private val isLoadingCandidates: State<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val switchingStatusText: MutableState<String>,
    private val preferredTargetQuality: MutableState<String>,
    private val selectedCandidateQuality: MutableState<String?>,
    private val isSwitchingCandidate: MutableState<Boolean>,
    private val currentStreamUrl: MutableState<String>,
    private val currentEpUrl: MutableState<String>,
    private val currentReferer: MutableState<String>,
    private val selectedCandidateServer: MutableState<String?>,
    private val dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    private val playbackError: MutableState<String?>,
    private val autoRecoveryAttempts: MutableIntState,
    private val formatRecoveryAttempts: MutableIntState,
) : () -> Unit {
    /**
     * The steps always run in this order: hide the sheet, optionally persist the choice, then
     * start the switch.
     */
    override operator fun invoke() {
        // Hiding the sheet comes first, so it is already closed before playQualityWithCascade
        // runs.
        showQualitySheet.value = false
        // When this flag is false nothing is written, and any earlier stored preferred_quality
        // value stays as it was.
        if (rememberServerConfig.value) {
            // apply() queues the write in the background instead of blocking the click handler on
            // disk, as commit() would.
            sharedPrefs.edit().putString("preferred_quality", resKey).apply()
        }
        // The arguments are positional and must match playQualityWithCascade's parameter order,
        // with resKey and the literal true passed last.
        playQualityWithCascade(
            scope,
            exoPlayer,
            hasHlsVideoTracks,
            context,
            failedServersInSession,
            videoGroups,
            streamCandidates,
            isLoadingCandidates,
            isBuffering,
            switchingStatusText,
            preferredTargetQuality,
            selectedCandidateQuality,
            isSwitchingCandidate,
            currentStreamUrl,
            currentEpUrl,
            currentReferer,
            selectedCandidateServer,
            dynamicSkipInterval,
            playbackError,
            autoRecoveryAttempts,
            formatRecoveryAttempts,
            resKey,
            true
        )
    }
}
