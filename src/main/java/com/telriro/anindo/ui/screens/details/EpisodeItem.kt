package com.telriro.anindo.ui.screens.details

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import kotlinx.coroutines.CoroutineScope

/**
 * One episode of the list: a tap resolves and plays it with the whole list as the queue; the card
 * carries the open and cast buttons and the stored progress.
 */
@Composable
internal fun EpisodeItem(
    episode: Episode,
    state: DetailsUiState,
    scope: CoroutineScope,
    model: DetailsViewModel,
    providerName: String,
    currentAnime: Anime,
    onPlayEpisode: (String, String, String, String) -> Unit,
    context: Context,
    progressMap: Map<String, EpisodeProgressEntity>,
    isResolving: MutableState<Boolean>,
    castTargetData: MutableState<CastEpisodeData?>
) {
    // This only works when state is Success, since any other state throws. indexOf returns -1
    // when episode is not found in episodes.
    val episodeIndex = (state as DetailsUiState.Success).episodes.indexOf(episode)
    val progress = progressMap[episode.url]
    // An episode with no progress entry counts as unwatched.
    val isWatched = (progress?.isCompleted ?: false)

    // The click lambda is rebuilt whenever one of these keys changes. isResolving is read when
    // the click happens, so it is not a key.
    val onClick: () -> Unit = remember(scope, model, episode, providerName, currentAnime, state, episodeIndex, onPlayEpisode, context) {
        PlayEpisodeAction(scope, model, episode, providerName, currentAnime, state, episodeIndex, onPlayEpisode, context, isResolving)
    }

    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isWatched) {
                // Watched episodes are drawn at half opacity, 0.5 versus the default
                // surfaceVariant.
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        )
    ) {
        EpisodeCardContent(
            progress = progress,
            isCompleted = isWatched,
            episode = episode,
            scope = scope,
            context = context,
            viewModel = model,
            providerName = providerName,
            activeAnime = currentAnime,
            castTargetData = castTargetData
        )
    }
}
