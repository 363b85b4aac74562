/*
 * Shows the player's failure panel with the current error message, a back button, an optional
 * server picker and a retry button. The caller owns all of its state, which it reads and writes
 * directly. Retry clears the error, sets buffering, and computes a resume position two seconds
 * earlier. If an episode page URL is set, it hands that position to the suspend function
 * resumePlayback along with the recovery counters. Otherwise it reloads the current stream URL
 * straight into the ExoPlayer.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.Episode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state holders are shared with the surrounding player screen, so writes here are seen by that
 * screen's other composables and by resumePlayback.
 */
@Composable
internal fun PlayerErrorContent(
    playbackError: MutableState<String?>,
    onBackClick: () -> Unit,
    player: ExoPlayer,
    currentEpUrl: MutableState<String>,
    scope: CoroutineScope,
    currentEpTitle: MutableState<String>,
    currentStreamUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    queueEpisodes: State<List<Episode>>,
    showPlaylistSheet: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    switchingStatusText: MutableState<String>,
    autoRecovery: MutableIntState,
    formatRecovery: MutableIntState,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.Lock,
            "Error",
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(12.dp))
        // When playbackError is null, a fixed fallback message is shown instead of an empty line.
        Text(
            text = playbackError.value ?: "Gagal memutar video",
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = { onBackClick() }) { Text("Kembali") }
            // The server button appears only when the queue has episodes, and it just sets the
            // flag that opens the playlist sheet.
            if (queueEpisodes.value.isNotEmpty()) {
                OutlinedButton(onClick = { showPlaylistSheet.value = true }) { Text("Server") }
            }
            // Clearing playbackError hides this panel on the next recomposition, and isBuffering
            // marks the reload as in progress. Reading currentPosition falls back to 0 if it
            // throws. For example, 7500 ms becomes 5500 ms, and 1200 ms is clamped from -800 to 0.
            Button(
                onClick = {
                    playbackError.value = null
                    isBuffering.value = true
                    // Resume slightly before the failure point
                    val resumePosition =
                        (try { player.currentPosition } catch (e: Exception) { 0L })
                            .minus(2_000L)
                            .coerceAtLeast(0L)
                    if (currentEpUrl.value.isNotBlank()) {
                        // The call runs in the caller's coroutine scope because resumePlayback
                        // suspends, and the click handler cannot. The shared recovery counters are
                        // passed through unchanged.
                        scope.launch {
                            resumePlayback(
                                player = player,
                                resumePositionMs = resumePosition,
                                switchingStatusText = switchingStatusText,
                                currentEpUrl = currentEpUrl,
                                currentEpTitle = currentEpTitle,
                                currentStreamUrl = currentStreamUrl,
                                currentReferer = currentReferer,
                                autoRecoveryAttempts = autoRecovery,
                                formatRecoveryAttempts = formatRecovery,
                            )
                        }
                    } else {
                        // This runs when no episode page URL exists. The old item is stopped and
                        // cleared so the rebuilt item replaces it instead of joining a playlist.
                        player.stop()
                        player.clearMediaItems()
                        // The start position is passed with the item, so playback begins at the
                        // rewound point rather than at zero.
                        player.setMediaItem(
                            buildFlexibleMediaItem(
                                currentStreamUrl.value,
                            ),
                            resumePosition,
                        )
                        // Per the ExoPlayer API, prepare starts loading the new item, and play
                        // sets playback to begin once it is ready.
                        player.prepare()
                        player.play()
                    }
                }
            ) {
                Text("Coba Lagi")
            }
        }
    }
}
