/*
 * Resolves a playable stream for an episode, then either fills the global playback queue and hands
 * the stream to the caller's player callback, or shows a short toast when nothing usable came
 * back.
 */
package com.telriro.anindo.ui.screens.details

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.player.PlaybackQueue

internal suspend fun resolveAndPlayEpisode(
    viewModel: DetailsViewModel,
    episode: Episode,
    providerName: String,
    targetAnime: Anime,
    state: DetailsUiState,
    selectedIndex: Int,
    onPlayEpisode: (String, String, String, String) -> Unit,
    context: Context,
    loadingEpisodePlay: MutableState<Boolean>
) {
    val streamResult = viewModel.resolveStream(episode, providerName)
    // Cleared before either branch so the play action accepts taps again after both success and
    // failure.
    loadingEpisodePlay.value = false
    
    // A null result and a blank URL are both treated as failure.
    if (streamResult != null && streamResult.url.isNotBlank()) {
        // Set the global playback queue
        PlaybackQueue.setQueue(
            targetAnime.computedId,
            targetAnime.cleanTitle,
            targetAnime.normalizedPosterUrl,
            providerName,
            (state as DetailsUiState.Success).episodes,
            selectedIndex
        )

        onPlayEpisode(
            streamResult.url,
            episode.title,
            episode.url,
            streamResult.referer ?: episode.url
        )
    } else {
        Toast.makeText(context, "Gagal memuat server video episode ini", Toast.LENGTH_SHORT).show()
    }
}
