package com.telriro.anindo.ui.screens.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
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
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard
import kotlinx.coroutines.CoroutineScope

/**
 * Konten item kartu pilihan kualitas pada daftar LazyColumn di layar player.
 */
internal class PlayerScreenItemContent(
    private val items: List<String>,
    private val sharedPrefs: SharedPreferences,
    private val coroutineScope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val streamCandidates: State<List<StreamCandidate>>,
    private val isLoadingCandidates: State<Boolean>,
    private val hasHlsVideoTracks: Boolean,
    private val context: Context,
    private val failedServersInSession: MutableSet<String>,
    private val currentStreamUrl: MutableState<String>,
    private val currentReferer: MutableState<String>,
    private val currentEpUrl: MutableState<String>,
    private val dynamicSkipInterval: MutableState<Long>,
    private val videoGroups: List<Tracks.Group>,
    private val preferredTargetQuality: MutableState<String>,
    private val selectedCandidateQuality: MutableState<String?>,
    private val rememberServerConfig: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val switchingStatusText: MutableState<String?>,
    private val isSwitchingCandidate: MutableState<Boolean>,
    private val selectedCandidateServer: MutableState<String?>,
    private val playbackError: MutableState<String?>,
    private val autoRecoveryAttempts: MutableIntState,
    private val formatRecoveryAttempts: MutableIntState
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val quality = items[index]
        // A row is active on an exact match with the preferred target. When the target is not
        // "Auto", it is also active if the selected candidate's quality label contains this row's
        // label, ignoring case (e.g. "1080p HD" lights "1080p"). Two rows can then be highlighted
        // together, and a null candidate quality adds nothing.
        val isActive = preferredTargetQuality.value == quality ||
                (preferredTargetQuality.value == "Auto" && quality == "Auto") ||
                (preferredTargetQuality.value != "Auto" && 
                 selectedCandidateQuality.value?.contains(quality, ignoreCase = true) == true)
        // Only the label is translated; the raw "Auto" value is still what gets compared and
        // handed to the click handler.
        val displayQuality = if (quality == "Auto") "Otomatis" else quality
        // The click handler is cached across recompositions and rebuilt only when a key changes.
        // State holders are passed whole, so the handler reads their current values at click time.
        Card(
            onClick = remember(sharedPrefs, quality, coroutineScope, exoPlayer, streamCandidates, isLoadingCandidates, hasHlsVideoTracks, context, failedServersInSession, currentStreamUrl, currentReferer, currentEpUrl, dynamicSkipInterval, videoGroups) { playerCardOnClick(sharedPrefs, quality, rememberServerConfig, coroutineScope, exoPlayer, hasHlsVideoTracks, context, failedServersInSession, videoGroups, streamCandidates, isLoadingCandidates, isBuffering, switchingStatusText, preferredTargetQuality, selectedCandidateQuality, isSwitchingCandidate, currentStreamUrl, currentEpUrl, currentReferer, selectedCandidateServer, dynamicSkipInterval, playbackError, autoRecoveryAttempts, formatRecoveryAttempts) },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = if (isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else surfaceCard),
            border = BorderStroke(1.dp, if (isActive) MaterialTheme.colorScheme.primary else borderSubtle),
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // Active rows use the primary color in bold; the rest are white at medium weight.
                Text(displayQuality, color = if (isActive) MaterialTheme.colorScheme.primary else Color.White, fontSize = 14.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}
