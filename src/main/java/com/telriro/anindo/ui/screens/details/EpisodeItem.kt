package com.telriro.anindo.ui.screens.details

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EpisodeItem(
    private val items: List<Any?>,
    private val state: DetailsUiState,
    private val scope: CoroutineScope,
    private val viewModel: DetailsViewModel,
    private val providerName: String,
    private val activeAnime: com.telriro.anindo.core.model.Anime?,
    private val onPlayEpisode: (String, String, Int, Boolean) -> Unit,
    private val context: Context,
    private val progressMapDelegate: State<Map<String, EpisodeProgressEntity>>,
    private val isResolvingDelegate: MutableState<Boolean>,
    private val castTargetDataDelegate: MutableState<Triple<com.telriro.anindo.core.model.Anime, String, Int>?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        i: Int
    ) {
        // Items are assumed to be Episodes; anything else throws ClassCastException.
        val ep = items[i] as com.telriro.anindo.core.model.Episode
        // This only works when state is Success, since any other state throws. indexOf returns -1
        // when ep is not found in episodes.
        val episodeIndex = (state as DetailsUiState.Success).episodes.indexOf(ep)
        val progressMap = progressMapDelegate.value
        val progress = progressMap[ep.url]
        // An episode with no progress entry counts as unwatched.
        val isWatched = (progress?.isCompleted ?: false)

        // The click lambda is rebuilt whenever one of these keys changes. isResolvingDelegate is
        // read when the click happens, so it is not a key.
        val onClick: () -> Unit = remember(scope, viewModel, ep, providerName, activeAnime, state, episodeIndex, onPlayEpisode, context) {
            {
                // Ignore clicks while an episode is still being resolved
                if (!isResolvingDelegate.value) {
                    // The flag is set before launching, so a second tap is ignored even before the
                    // coroutine starts.
                    isResolvingDelegate.value = true
                    scope.launch {
                        try {
                            viewModel.resolveEpisodeVideo(
                                provider = providerName,
                                episode = ep,
                                allEpisodes = (state as DetailsUiState.Success).episodes,
                                fastFallback = true,
                                onSuccess = { url ->
                                    onPlayEpisode(
                                        url,
                                        "${activeAnime?.title ?: ""} - ${ep.name}",
                                        episodeIndex,
                                        false
                                    )
                                },
                                onProblemVideo = { message, _, _ ->
                                    android.widget.Toast.makeText(
                                        context,
                                        "Gagal: $message",
                                        android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                }
                            )
                        } finally {
                            // The flag is reset whether the resolve returns or throws. Otherwise
                            // every later click would be ignored.
                            isResolvingDelegate.value = false
                        }
                    }
                }
            }
        }

        androidx.compose.material3.Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = androidx.compose.material3.CardDefaults.cardColors(
                containerColor = if (isWatched) {
                    // Watched episodes are drawn at half opacity, 0.5 versus the default
                    // surfaceVariant.
                    androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                } else {
                    androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant
                }
            )
        ) {
            DetailsEpisodeContent(
                progress = progress,
                isWatched = isWatched,
                ep = ep,
                scope = scope,
                context = context,
                viewModel = viewModel,
                providerName = providerName,
                activeAnime = activeAnime,
                castTargetDataDelegate = castTargetDataDelegate
            )
        }
    }
}
