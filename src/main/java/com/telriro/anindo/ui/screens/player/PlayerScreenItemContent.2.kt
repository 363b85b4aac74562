package com.telriro.anindo.ui.screens.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard
import kotlinx.coroutines.CoroutineScope

private class PlayerScreenItemContent(
    private val items: List<*>,
    private val videoGroups: List<Tracks.Group>,
    private val sharedPrefs: SharedPreferences,
    private val coroutineScope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val streamCandidatesDelegate: State<List<StreamCandidate>>,
    private val isLoadingCandidatesDelegate: State<Boolean>,
    private val hasHlsVideoTracks: Boolean,
    private val context: Context,
    private val failedServersInSession: Set<String>,
    private val currentStreamUrlDelegate: MutableState<String>,
    private val currentRefererDelegate: MutableState<String?>,
    private val currentEpUrlDelegate: MutableState<String>,
    private val dynamicSkipIntervalDelegate: MutableState<Int>,
    private val preferredTargetQualityDelegate: MutableState<String>,
    private val selectedCandidateQualityDelegate: MutableState<String?>,
    private val showQualitySheetDelegate: MutableState<Boolean>,
    private val rememberServerConfigDelegate: MutableState<Boolean>,
    private val isBufferingDelegate: MutableState<Boolean>,
    private val switchingStatusTextDelegate: MutableState<String>,
    private val isSwitchingCandidateDelegate: MutableState<Boolean>,
    private val selectedCandidateServerDelegate: MutableState<String?>,
    private val playbackErrorDelegate: MutableState<String?>,
    private val autoRecoveryAttemptsDelegate: MutableIntState,
    private val formatRecoveryAttemptsDelegate: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // Each item must be Triple(quality, server name, Pair(label, size)) with String parts; any
        // other shape throws ClassCastException.
        val item = items[i] as Triple<*, *, *>
        val quality = item.first as String
        val serverName = item.second as String
        val details = item.third as Pair<*, *>
        val label = details.first as String
        val size = details.second as String
        
        // An exact match with the preferred quality wins. With "Auto" preferred, nothing is
        // highlighted. Otherwise the selected candidate's quality is matched case-insensitively by
        // substring, so "1080p" matches "1080P HD", and a null selection gives false.
        val isTargetQuality = when {
            preferredTargetQualityDelegate.value == quality -> true
            preferredTargetQualityDelegate.value == "Auto" -> false
            else -> selectedCandidateQualityDelegate.value?.contains(quality, ignoreCase = true) ?: false
        }
        
        // Only candidates whose normalized quality equals this row and whose server has not failed
        // this session count.
        val hasServerCandidate = streamCandidatesDelegate.value.any {
            normalizeQuality(it.quality) == quality && it.server !in failedServersInSession
        }
        
        // A player track counts when its height falls into the quality's band
        val hasPhysicalTrack = videoGroups.any { group ->
            (0 until group.length).any { j ->
                val h = group.getTrackFormat(j).height
                // Heights map to bands: 540 gives "480p" and 1440 gives "1080p". Height 0 or a
                // negative unknown value falls in no band.
                when (quality) {
                    "360p" -> h in 1..479
                    "480p" -> h in 480..719
                    "720p" -> h in 720..1079
                    "1080p" -> h >= 1080
                    else -> false
                }
            }
        }
        
        val isLoadingCandidates = isLoadingCandidatesDelegate.value
        val hasActiveCandidates = streamCandidatesDelegate.value.isNotEmpty()
        // While candidates are still loading and none have arrived, every row stays enabled
        // instead of looking unavailable.
        val isEnabled = hasServerCandidate || hasPhysicalTrack || (isLoadingCandidates && !hasActiveCandidates)
        
        val cardContainerColor = if (isTargetQuality) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else surfaceCard
        val cardBorderColor = if (isTargetQuality) MaterialTheme.colorScheme.primary else borderSubtle
        
        // The handler is cached and rebuilt only when a listed key changes. Unlisted holders are
        // passed as the same state objects, so later writes to their values stay visible through
        // them.
        Card(
            onClick = remember(
                sharedPrefs, quality, coroutineScope, exoPlayer, streamCandidatesDelegate, 
                isLoadingCandidatesDelegate, hasHlsVideoTracks, context, failedServersInSession,
                currentStreamUrlDelegate, currentRefererDelegate, currentEpUrlDelegate,
                dynamicSkipIntervalDelegate, videoGroups
            ) {
                PlayerScreenItemClick(
                    sharedPrefs, quality, showQualitySheetDelegate, rememberServerConfigDelegate,
                    coroutineScope, exoPlayer, hasHlsVideoTracks, context, failedServersInSession,
                    videoGroups, streamCandidatesDelegate, isLoadingCandidatesDelegate,
                    isBufferingDelegate, switchingStatusTextDelegate, preferredTargetQualityDelegate,
                    selectedCandidateQualityDelegate, isSwitchingCandidateDelegate,
                    currentStreamUrlDelegate, currentEpUrlDelegate, currentRefererDelegate,
                    selectedCandidateServerDelegate, dynamicSkipIntervalDelegate,
                    playbackErrorDelegate, autoRecoveryAttemptsDelegate, formatRecoveryAttemptsDelegate
                )
            },
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardContainerColor),
            border = BorderStroke(1.dp, cardBorderColor),
            content = PlayerScreenItemCardContent(
                isTargetQuality, isEnabled, size, serverName, label, streamCandidatesDelegate
            )
        )
    }
}
