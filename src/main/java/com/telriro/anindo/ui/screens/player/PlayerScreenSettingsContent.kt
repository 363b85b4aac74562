/*
 * Renders the settings sheet body where the user picks a target video resolution and whether the
 * server choice is remembered. The class holds the player, preferences, coroutine scope and many
 * Compose states owned by the caller, and forwards them unchanged to the child item composables,
 * which do the actual switching. The only states it reads are preferredTargetQuality,
 * isLoadingCandidates and streamCandidates, and it writes only showQualitySheet, from the header
 * close icon. Layout runs top to bottom: an optional drag handle, a title row, then a scrolling
 * list of header, Auto option, four fixed quality rows, an optional loading row, the remember
 * switch and a close button.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.model.StreamCandidate
import kotlinx.coroutines.CoroutineScope

/**
 * Konten bottom sheet untuk memilih resolusi video dan server.
 */
internal class PlayerScreenSettingsContent(
    private val isLandscapeMode: Boolean,
    private val sharedPrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val streamCandidates: State<List<StreamCandidate>>,
    private val isLoadingCandidates: State<Boolean>,
    private val hasHlsVideoTracks: Boolean,
    private val context: Context,
    private val failedServersInSession: MutableSet<String>,
    private val currentStreamUrl: MutableState<String>,
    private val currentReferer: MutableState<String>,
    private val currentEpUrl: MutableState<String>,
    private val dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    private val videoGroups: List<Tracks.Group>,
    private val showQualitySheet: MutableState<Boolean>,
    private val preferredTargetQuality: MutableState<String>,
    private val rememberServerConfig: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val switchingStatusText: MutableState<String>,
    private val selectedCandidateQuality: MutableState<String?>,
    private val isSwitchingCandidate: MutableState<Boolean>,
    private val selectedCandidateServer: MutableState<String?>,
    private val playbackError: MutableState<String?>,
    private val autoRecoveryAttempts: MutableIntState,
    private val formatRecoveryAttempts: MutableIntState
) {

    /**
     * As an operator, an instance is drawn by calling it like a function, so every recomposition
     * rebuilds the tree from the current values of the held states.
     */
    @Composable
    operator fun invoke() {
        // fillMaxSize lets the list below take its height from weight(1f) instead of growing past
        // the sheet.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The 36 by 4 dp handle bar appears only when isLandscapeMode is false, so landscape
            // gets no handle.
            if (!isLandscapeMode) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 12.dp)
                        .width(36.dp)
                        .height(4.dp)
                        .background(color = Color.White.copy(alpha = 0.3f), shape = RoundedCornerShape(2.dp))
                )
            }

            // SpaceBetween pins the close button to the right edge whatever the title's length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the title only the width the close button leaves, and maxLines
                // = 1 cuts the text rather than pushing the button out of the row.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(Icons.Default.HighQuality, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                    Text("Pilihan Resolusi Video", color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                }

                // Setting the shared flag to false is the whole close action here; the caller that
                // owns showQualitySheet decides what hiding means.
                IconButton(
                    onClick = { showQualitySheet.value = false }
                ) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                }
            }

            Spacer(Modifier.height(10.dp))

            // weight(1f) makes the list fill the height left under the title row and scroll inside
            // it instead of sizing to all its items.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    PlayerScreenSettingsHeader()
                }

                // Dibaca saat daftar dibangun, bukan di dalam item
                val isAutoQuality = preferredTargetQuality.value == "Auto"
                // The Auto row gets a plain Boolean built from preferredTargetQuality, but it gets
                // the same states as the quality rows and can change the preference through them.
                item {
                    PlayerScreenSettingsAutoItem(
                        isAutoQuality,
                        sharedPrefs,
                        scope,
                        exoPlayer,
                        streamCandidates,
                        isLoadingCandidates,
                        hasHlsVideoTracks,
                        context,
                        failedServersInSession,
                        currentStreamUrl,
                        currentReferer,
                        currentEpUrl,
                        dynamicSkipInterval,
                        videoGroups,
                        showQualitySheet,
                        rememberServerConfig,
                        isBuffering,
                        switchingStatusText,
                        preferredTargetQuality,
                        selectedCandidateQuality,
                        isSwitchingCandidate,
                        selectedCandidateServer,
                        playbackError,
                        autoRecoveryAttempts,
                        formatRecoveryAttempts
                    )
                }

                // Each entry is the quality key, the visible label, and a pair of badge text and
                // hint line; for example index 1 yields "720p", "720p HD", and "HD" with "Kualitas
                // Seimbang • Standar Streaming". The order runs from the highest resolution down
                // to the lowest.
                val itemsQualities = listOf(
                    Triple("1080p", "1080p FHD", "FHD" to "Rekomendasi Wi-Fi • Kualitas Maksimal"),
                    Triple("720p", "720p HD", "HD" to "Kualitas Seimbang • Standar Streaming"),
                    Triple("480p", "480p SD", "SD" to "Hemat Kuota • Lancar tanpa buffering"),
                    Triple("360p", "360p Hemat", "Hemat" to "Data Saver Ultra • Sinyal Lemah")
                )

                // count equals the list size, four here, so index runs 0 to 3; each row gets its
                // own entry, its position and the whole list, plus the shared player and states.
                items(
                    count = itemsQualities.size
                ) { index ->
                    PlayerScreenSettingsQualityItem(
                        itemsQualities[index],
                        index,
                        itemsQualities,
                        videoGroups,
                        sharedPrefs,
                        scope,
                        exoPlayer,
                        streamCandidates,
                        isLoadingCandidates,
                        hasHlsVideoTracks,
                        context,
                        failedServersInSession,
                        currentStreamUrl,
                        currentReferer,
                        currentEpUrl,
                        dynamicSkipInterval,
                        preferredTargetQuality,
                        showQualitySheet,
                        rememberServerConfig,
                        isBuffering,
                        switchingStatusText,
                        selectedCandidateQuality,
                        isSwitchingCandidate,
                        selectedCandidateServer,
                        playbackError,
                        autoRecoveryAttempts,
                        formatRecoveryAttempts
                    )
                }

                // The loading row needs both conditions: once one candidate has arrived it
                // disappears even while loading goes on, and an empty list with loading finished
                // shows nothing in its place.
                if (isLoadingCandidates.value && streamCandidates.value.isEmpty()) {
                    item {
                        PlayerScreenSettingsLoading()
                    }
                }

                // The switch gets the preferences and the rememberServerConfig state, so the
                // setting can be both shown and saved from inside the sheet.
                item {
                    PlayerScreenSettingsRememberSwitch(
                        sharedPrefs,
                        rememberServerConfig
                    )
                }

                // The last list item gets the same showQualitySheet state as the header close
                // icon, so the sheet can also be closed from the bottom after scrolling down.
                item {
                    PlayerScreenSettingsCloseButton(
                        showQualitySheet
                    )
                }
            }
        }
    }
}
