/*
 * Shows a dark rounded banner with a live seconds count until the next episode, a button to switch
 * right away, and a close button. The label reads countdownRemaining on each composition, so the
 * banner follows that shared counter. The play button passes the whole set of player state holders
 * and the non-null next episode to switchEpisode, which gets the same MutableState objects and can
 * update them directly. The close button only raises autoNextDismissed. Because the function
 * extends AnimatedVisibilityScope, it can only be called from inside an AnimatedVisibility content
 * block.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import kotlinx.coroutines.CoroutineScope

// Countdown banner offering to play the next episode now or dismiss auto-next
@Composable
internal fun AnimatedVisibilityScope.NextEpisodeCountdownBanner(
    nextEp: Episode?,
    hasStartedPlayback: MutableState<Boolean>,
    scope: CoroutineScope,
    exoPlayer: ExoPlayer,
    currentEpUrl: MutableState<String>,
    playerViewModel: PlayerViewModel,
    effectiveAnimeId: String,
    effectiveAnimeTitle: String,
    effectivePosterUrl: String,
    currentEpTitle: MutableState<String>,
    currentStreamUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    skipIntroDismissed: MutableState<Boolean>,
    skipOutroDismissed: MutableState<Boolean>,
    dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    context: Context,
    countdownRemaining: MutableIntState,
    isSwitchingEpisode: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    switchingStatusText: MutableState<String>,
    duration: MutableLongState,
    currentPosition: MutableLongState,
    selectedCandidateServer: MutableState<String?>,
    selectedCandidateQuality: MutableState<String?>,
    autoNextDismissed: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    autoRecoveryAttempts: MutableIntState,
    formatRecoveryAttempts: MutableIntState
) {
    // Black at 85% alpha with 14dp corners, so the white text and icon stay readable against
    // whatever is drawn behind the banner while a little of it still shows through.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.Black.copy(alpha = 0.85f),
        tonalElevation = 6.dp
    ) {
        // Items are spaced 10dp apart and centred vertically, so the text line, the 32dp-high
        // button and the 24dp close button share one centre line even though their heights differ.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label reads countdownRemaining.intValue while composing, so each change to that
            // state recomposes this text. For example, a value of 7 renders the count as 7s, and
            // the next tick of 6 redraws it as 6s.
            Text(
                "Episode selanjutnya dalam ${countdownRemaining.intValue}s",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // The click first sets the countdown to -1 and only then checks nextEp. So the counter
            // is changed even when nextEp is null and switchEpisode is never called. When an
            // episode exists, its non-null value is passed as nextEp together with every state
            // holder, including countdownRemaining itself.
            Button(
                onClick = {
                    countdownRemaining.intValue = -1
                    nextEp?.let { next ->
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
                            nextEp = next
                        )
                    }
                },
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                modifier = Modifier.height(32.dp)
            ) { Text("Tonton", fontSize = 12.sp) }
            // The close button only sets autoNextDismissed to true. It leaves countdownRemaining,
            // nextEp and playback untouched, so this handler changes nothing else on the screen by
            // itself.
            IconButton(
                onClick = { autoNextDismissed.value = true },
                modifier = Modifier.size(24.dp)
            ) { Icon(Icons.Filled.Close, null, tint = Color.White, modifier = Modifier.size(14.dp)) }
        }
    }
}
