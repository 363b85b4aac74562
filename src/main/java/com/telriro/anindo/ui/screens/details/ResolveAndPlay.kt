package com.telriro.anindo.ui.screens.details

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.player.PlaybackQueue

/**
 * Resolves the stream URL for [targetEpisode] and, on success, sets the playback
 * queue from the episodes of [uiState] and launches the player.
 *
 * Must be called from a coroutine scope.
 */
internal suspend fun resolveAndPlay(
    viewModel: DetailsViewModel,
    targetEpisode: Episode,
    providerName: String,
    activeAnime: Anime,
    uiState: DetailsUiState.Success,
    targetIndex: Int,
    onPlayEpisode: (url: String, title: String, episodeUrl: String, referer: String) -> Unit,
    context: Context,
    isResolving: MutableState<Boolean>,
) {
    val result = viewModel.resolveStream(targetEpisode, providerName)
    // Cleared before branching so the resolving flag resets on both success and failure.
    isResolving.value = false
    // A blank URL counts as a failed resolve, the same as null.
    if (result != null && result.url.isNotBlank()) {
        // The queue is set before the player is launched, so it already holds the episode list and
        // the start index.
        PlaybackQueue.setQueue(
            activeAnime.computedId,
            activeAnime.cleanTitle,
            activeAnime.normalizedPosterUrl,
            providerName,
            uiState.episodes,
            targetIndex,
        )
        // Without a resolved referer, the episode page URL is sent instead.
        onPlayEpisode(
            result.url,
            targetEpisode.title,
            targetEpisode.url,
            result.referer ?: targetEpisode.url,
        )
    } else {
        Toast.makeText(context, "Gagal memuat server video episode ini", Toast.LENGTH_SHORT).show()
    }
}
