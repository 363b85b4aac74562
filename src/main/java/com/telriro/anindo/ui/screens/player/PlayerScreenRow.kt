/*
 * Builds a horizontally scrolling row of pill-shaped controls for the player screen, taking all of
 * its state as parameters supplied by the caller. The quality, track, resize and speed pills are
 * emitted only after playback has started, while the actions, cast and share pills are always
 * present. Each pill hands its state holders to a helper such as qualityItem, onCastClick or
 * shareAnime, which renders the pill or handles its tap.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard
import kotlinx.coroutines.CoroutineScope

/**
 * Most inputs arrive as MutableState holders rather than plain values, so the helpers they are
 * passed to can write changes that the caller also observes.
 */
@Composable
fun PlayerScreenRow(hasStartedPlayback: MutableState<Boolean>, hasTrackOptions: Boolean, resizeModes: List<Int>, resizeShortLabels: List<String>, exoPlayer: ExoPlayer, isBookmarked: State<Boolean>, playerViewModel: PlayerViewModel, activeAnime: Anime, isCastConnected: State<Boolean>, currentStreamUrl: MutableState<String>, smartEpisodeInfo: Triple<Episode, Int, String>, scope: CoroutineScope, context: Context, providerName: String, currentEpTitle: MutableState<String>, currentEpUrl: MutableState<String>, currentReferer: MutableState<String>, lastInteractionTime: MutableLongState, showQualitySheet: MutableState<Boolean>, preferredTargetQuality: MutableState<String>, selectedCandidateQuality: MutableState<String?>, showTrackDialog: MutableState<Boolean>, resizeModeIndex: MutableIntState, playerViewRef: MutableState<PlayerView?>, playbackSpeed: MutableFloatState, showCastDialog: MutableState<Boolean>) {
    Spacer(Modifier.height(6.dp))
    // LazyRow lets the pills scroll sideways when they are wider than the screen, with an 8 dp gap
    // between neighbours.
    LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Playback controls only appear once playback has started
        if (hasStartedPlayback.value) {
            item {
                qualityItem(lastInteractionTime, showQualitySheet, preferredTargetQuality, selectedCandidateQuality)
            }
            // The track pill also needs hasTrackOptions, so once playback has started the row
            // holds five or six pills depending on this flag.
            if (hasTrackOptions) {
                item {
                    trackOptionsItem(showTrackDialog)
                }
            }
            item {
                resizeItem(resizeModes, resizeModeIndex, playerViewRef, resizeShortLabels)
            }
            item {
                speedItem(exoPlayer, playbackSpeed)
            }
        }
        // This pill sits outside the playback check, so it is shown with the current isBookmarked
        // value even before playback begins.
        item {
            actionsItem(playerViewModel, activeAnime, isBookmarked)
        }
        item {
            // A 50 percent corner radius gives a capsule shape whatever height the content
            // produces.
            val shape = RoundedCornerShape(50)
            // Highlighted with the primary color while a cast session is connected
            val bgColor = if (isCastConnected.value) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else surfaceCard
            val borderColor = if (isCastConnected.value) MaterialTheme.colorScheme.primary else borderSubtle
            // The whole Surface is the tap target, and the episode info, scope, context and
            // current-episode holders are all forwarded to onCastClick.
            Surface(modifier = Modifier.clickable { onCastClick(smartEpisodeInfo, scope, currentStreamUrl, showCastDialog, context, playerViewModel, providerName, currentEpTitle, currentEpUrl, currentReferer) }, shape = shape, color = bgColor, border = BorderStroke(1.dp, borderColor)) {
                castStatusContent(isCastConnected)
            }
        }
        item {
            val shape = RoundedCornerShape(50)
            // Uses the same colours as the cast pill in its disconnected state, so the two pills
            // match when no cast session is active.
            Surface(modifier = Modifier.clickable { shareAnime(context, activeAnime) }, shape = shape, color = surfaceCard, border = BorderStroke(1.dp, borderSubtle)) {
                shareLabelContent()
            }
        }
    }
}
