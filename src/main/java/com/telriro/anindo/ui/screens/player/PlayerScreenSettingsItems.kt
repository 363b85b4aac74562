/*
 * Renders the quality-choice cards of the player's settings list: one "Auto" row, and one row per
 * quality entry. Each card works out whether it is the highlighted target from
 * preferredTargetQuality and selectedCandidateQuality, and tints its container, border and text to
 * match. Its click handler is whatever QualityCascadeAction returns for the row's quality and the
 * shared player state passed in, remembered across recompositions. The caller owns all of that
 * state as MutableState holders, so a click on any row can change what every row shows on the next
 * recomposition.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard
import kotlinx.coroutines.CoroutineScope

/**
 * Konten item kartu pilihan kualitas pada daftar LazyColumn di layar player: baris "Otomatis".
 */
@Composable
internal fun PlayerScreenSettingsAutoItem(
    isAutoQuality: Boolean,
    sharedPrefs: SharedPreferences,
    coroutineScope: CoroutineScope,
    exoPlayer: ExoPlayer,
    streamCandidates: State<List<StreamCandidate>>,
    isLoadingCandidates: State<Boolean>,
    hasHlsVideoTracks: Boolean,
    context: Context,
    failedServersInSession: MutableSet<String>,
    currentStreamUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    currentEpUrl: MutableState<String>,
    dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    videoGroups: List<Tracks.Group>,
    showQualitySheet: MutableState<Boolean>,
    rememberServerConfig: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    switchingStatusText: MutableState<String>,
    preferredTargetQuality: MutableState<String>,
    selectedCandidateQuality: MutableState<String?>,
    isSwitchingCandidate: MutableState<Boolean>,
    selectedCandidateServer: MutableState<String?>,
    playbackError: MutableState<String?>,
    autoRecoveryAttempts: MutableIntState,
    formatRecoveryAttempts: MutableIntState
) {
        val quality = "Auto"
        // With quality fixed to "Auto", the first two conditions are both true exactly when the
        // preference is "Auto". Otherwise the row is lit only if the selected candidate's quality
        // text contains "Auto", ignoring case. For example, a preference of "720p" with a selected
        // "720p" leaves this row unlit.
        val isActive = preferredTargetQuality.value == quality ||
                (preferredTargetQuality.value == "Auto" && quality == "Auto") ||
                (preferredTargetQuality.value != "Auto" && 
                 selectedCandidateQuality.value?.contains(quality, ignoreCase = true) == true)
        // Only the label shown to the user is localized; the "Auto" key is still what goes to
        // QualityCascadeAction.
        val displayQuality = if (quality == "Auto") "Otomatis" else quality
        // The handler is rebuilt only when one of the listed keys changes. The state holders that
        // are not keys, such as showQualitySheet or playbackError, are captured from the
        // composition that built it.
        Card(
            onClick = remember(sharedPrefs, quality, coroutineScope, exoPlayer, streamCandidates, isLoadingCandidates, hasHlsVideoTracks, context, failedServersInSession, currentStreamUrl, currentReferer, currentEpUrl, dynamicSkipInterval, videoGroups) { QualityCascadeAction(sharedPrefs, quality, showQualitySheet, rememberServerConfig, coroutineScope, exoPlayer, hasHlsVideoTracks, context, failedServersInSession, videoGroups, streamCandidates, isLoadingCandidates, isBuffering, switchingStatusText, preferredTargetQuality, selectedCandidateQuality, isSwitchingCandidate, currentStreamUrl, currentEpUrl, currentReferer, selectedCandidateServer, dynamicSkipInterval, playbackError, autoRecoveryAttempts, formatRecoveryAttempts) },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = if (isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else surfaceCard),
            border = BorderStroke(1.dp, if (isActive) MaterialTheme.colorScheme.primary else borderSubtle),
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Text(displayQuality, color = if (isActive) MaterialTheme.colorScheme.primary else Color.White, fontSize = 14.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium)
            }
        }
}

/**
 * One quality row of the sheet (1080p, 720p, ...): enabled when a server or an HLS track offers it.
 */
@Composable
internal fun PlayerScreenSettingsQualityItem(
    item: Triple<String, String, Pair<String, String>>,
    i: Int,
    items: List<*>,
    videoGroups: List<Tracks.Group>,
    sharedPrefs: SharedPreferences,
    coroutineScope: CoroutineScope,
    exoPlayer: ExoPlayer,
    streamCandidates: State<List<StreamCandidate>>,
    isLoadingCandidates: State<Boolean>,
    hasHlsVideoTracks: Boolean,
    context: Context,
    failedServersInSession: MutableSet<String>,
    currentStreamUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    currentEpUrl: MutableState<String>,
    dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    preferredTargetQuality: MutableState<String>,
    showQualitySheet: MutableState<Boolean>,
    rememberServerConfig: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    switchingStatusText: MutableState<String>,
    selectedCandidateQuality: MutableState<String?>,
    isSwitchingCandidate: MutableState<Boolean>,
    selectedCandidateServer: MutableState<String?>,
    playbackError: MutableState<String?>,
    autoRecoveryAttempts: MutableIntState,
    formatRecoveryAttempts: MutableIntState
) {
        // Each item is Triple(quality, server name, Pair(label, size)), as items[i] holds it.
        val quality = item.first
        // The server name, the label and the size are used only for display in QualityRowContent;
        // only quality drives matching and the click action.
        val serverName = item.second
        val details = item.third
        val label = details.first
        val size = details.second
        
        // An exact match with the preference wins first. An "Auto" preference lights no
        // fixed-quality row. Otherwise the selected candidate's quality is searched for this row's
        // quality, so a preference of "1080p" with a selected "720p HD" lights both the 1080p row
        // and the 720p row.
        val isTargetQuality = when {
            preferredTargetQuality.value == quality -> true
            preferredTargetQuality.value == "Auto" -> false
            else -> selectedCandidateQuality.value?.contains(quality, ignoreCase = true) ?: false
        }
        
        // Servers already recorded in failedServersInSession do not count, so a quality offered
        // only by failed servers falls back to the track and loading checks below.
        val hasServerCandidate = streamCandidates.value.any {
            normalizeQuality(it.quality) == quality && it.server !in failedServersInSession
        }
        
        // A player track counts when its height falls into the quality's band
        val hasPhysicalTrack = videoGroups.any { group ->
            (0 until group.length).any { j ->
                val h = group.getTrackFormat(j).height
                // The height bands do not overlap: 479 maps to 360p and 720 maps to 720p. A height
                // of 0 fits no band, and any quality other than these four never matches a track.
                when (quality) {
                    "360p" -> h in 1..479
                    "480p" -> h in 480..719
                    "720p" -> h in 720..1079
                    "1080p" -> h >= 1080
                    else -> false
                }
            }
        }
        
        val hasActiveCandidates = streamCandidates.value.isNotEmpty()
        // While candidates are still loading and none have arrived, every row is enabled. Once the
        // list has any entry, a row needs a usable server or a matching track. isEnabled goes only
        // to the row content, not to the Card.
        val isEnabled = hasServerCandidate || hasPhysicalTrack || (isLoadingCandidates.value && !hasActiveCandidates)
        
        // The colors follow isTargetQuality alone, so a disabled row can still be drawn as the
        // target.
        val cardContainerColor = if (isTargetQuality) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else surfaceCard
        val cardBorderColor = if (isTargetQuality) MaterialTheme.colorScheme.primary else borderSubtle
        
        // These are the same remember keys as the Auto row, so both kinds of row rebuild their
        // handler under the same conditions.
        Card(
            onClick = remember(
                sharedPrefs, quality, coroutineScope, exoPlayer, streamCandidates, 
                isLoadingCandidates, hasHlsVideoTracks, context, failedServersInSession,
                currentStreamUrl, currentReferer, currentEpUrl,
                dynamicSkipInterval, videoGroups
            ) {
                // The row's quality string is the only value that differs between the quality
                // rows' calls; everything else is the shared state from the caller.
                QualityCascadeAction(
                    sharedPrefs, quality, showQualitySheet, rememberServerConfig,
                    coroutineScope, exoPlayer, hasHlsVideoTracks, context, failedServersInSession,
                    videoGroups, streamCandidates, isLoadingCandidates,
                    isBuffering, switchingStatusText, preferredTargetQuality,
                    selectedCandidateQuality, isSwitchingCandidate,
                    currentStreamUrl, currentEpUrl, currentReferer,
                    selectedCandidateServer, dynamicSkipInterval,
                    playbackError, autoRecoveryAttempts, formatRecoveryAttempts
                )
            },
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardContainerColor),
            border = BorderStroke(1.dp, cardBorderColor),
            content = QualityRowContent(
                isTargetQuality, isEnabled, size, serverName, label, streamCandidates
            )
        )
}
