/*
 * Supplies each row of the episode list as an object that Compose calls with a row index. The
 * constructor gathers the player screen's shared state holders. invoke reads a few of them to
 * decide highlighting and progress, then passes all the holders unchanged to EpisodeSelectAction,
 * which serves as the click handler, so anything that action writes is seen by every other reader
 * of the same holders. The card colors, the border and the inner EpisodeCardContent all follow the
 * same isActiveEpisode value.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceCard
import kotlinx.coroutines.CoroutineScope

/**
 * Draws one episode row in the list, highlights the episode that is playing, and sends clicks to
 * EpisodeSelectAction.
 */
internal class EpisodeItemContent(
    private val items: List<Episode>,
    private val hasStartedPlayback: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val currentEpUrl: MutableState<String>,
    private val playerViewModel: PlayerViewModel,
    private val effectiveAnimeId: String,
    private val effectiveAnimeTitle: String,
    private val effectivePosterUrl: String,
    private val currentEpTitle: MutableState<String>,
    private val currentStreamUrl: MutableState<String>,
    private val currentReferer: MutableState<String>,
    private val skipIntroDismissed: MutableState<Boolean>,
    private val skipOutroDismissed: MutableState<Boolean>,
    private val dynamicSkipInterval: MutableState<MediaSkipInterval?>,
    private val context: Context,
    private val queueEpisodes: State<List<Episode>>,
    private val queueIndex: State<Int>,
    private val episodeProgressMap: State<Map<String, EpisodeProgressEntity>>,
    private val isSwitchingEpisode: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val switchingStatusText: MutableState<String>,
    private val duration: MutableLongState,
    private val currentPosition: MutableLongState,
    private val selectedCandidateServer: MutableState<String?>,
    private val selectedCandidateQuality: MutableState<String?>,
    private val autoNextDismissed: MutableState<Boolean>,
    private val countdownRemaining: MutableIntState,
    private val playbackError: MutableState<String?>,
    private val autoRecoveryAttempts: MutableIntState,
    private val formatRecoveryAttempts: MutableIntState,
    private val providerName: String,
    private val isPlaying: MutableState<Boolean>,
    private val showPlaylistSheet: MutableState<Boolean>
) {
    // Runs once per row; index must lie in 0 until items.size, or items[index] throws
    // IndexOutOfBoundsException.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Equality-based lookup: -1 when the episode is not in the queue, and the first match when
        // it appears twice.
        val indexInQueue = queueEpisodes.value.indexOf(episode)
        // No row is highlighted before playback has started. After that, a row is active when its
        // queue position equals queueIndex or its URL equals currentEpUrl, and either one is
        // enough. Example: queue [A, B, C] with queueIndex 1 highlights B, and a row whose URL
        // matches currentEpUrl is highlighted as well even when queueIndex points elsewhere.
        val isActiveEpisode = hasStartedPlayback.value &&
                (indexInQueue == queueIndex.value || episode.url == currentEpUrl.value)
        // Progress is looked up by episode URL, so a row with no saved entry gets null progress.
        val episodeProgress = episodeProgressMap.value[episode.url]
        // A missing entry counts as not completed, because null == true is false.
        val isEpisodeCompleted = episodeProgress?.isCompleted == true

        // The click handler is remembered so that recomposition reuses one object. Its keys are
        // isActiveEpisode, the episode and the holder objects themselves, so a change in a
        // holder's value does not rebuild it. The action receives the holders, so it can read
        // their current values at click time. When isActiveEpisode flips, a new handler is built
        // with the new isCurrent.
        Card(
            onClick = remember(
                isActiveEpisode,
                hasStartedPlayback,
                scope,
                exoPlayer,
                currentEpUrl,
                playerViewModel,
                effectiveAnimeId,
                effectiveAnimeTitle,
                effectivePosterUrl,
                currentEpTitle,
                currentStreamUrl,
                currentReferer,
                skipIntroDismissed,
                skipOutroDismissed,
                dynamicSkipInterval,
                context,
                episode
            ) {
                    // The remember block returns an EpisodeSelectAction instance, and Card takes
                    // it directly as onClick, so that class acts as a no-argument function.
                    EpisodeSelectAction(
                        isCurrent = isActiveEpisode,
                        showPlaylistSheet = showPlaylistSheet,
                        hasStartedPlayback = hasStartedPlayback,
                        scope = scope,
                        exoPlayer = exoPlayer,
                        currentEpUrl = currentEpUrl,
                        playerViewModel = playerViewModel,
                        effectiveAnimeId = effectiveAnimeId,
                        effectiveAnimeTitle = effectiveAnimeTitle,
                        effectivePosterUrl = effectivePosterUrl,
                        context = context,
                        isSwitchingEpisode = isSwitchingEpisode,
                        isBuffering = isBuffering,
                        switchingStatusText = switchingStatusText,
                        duration = duration,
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
                        currentEpTitle = currentEpTitle,
                        ep = episode
                    )
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isActiveEpisode) {
                    // An active row gets the primary color at 16% opacity with a full primary
                    // border; other rows use the theme's card surface and subtle border.
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                } else {
                    surfaceCard
                }
            ),
            border = BorderStroke(
                width = 1.dp,
                color = if (isActiveEpisode) {
                    MaterialTheme.colorScheme.primary
                } else {
                    borderSubtle
                }
            )
        ) {
            // The same active flag and progress values go to the card content, so its state
            // matches the card's colors.
            EpisodeCardContent(
                ep = episode,
                isCurrent = isActiveEpisode,
                epProgress = episodeProgress,
                isEpCompleted = isEpisodeCompleted
            )
        }
    }
}
