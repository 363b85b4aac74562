package com.telriro.anindo.ui.screens.details

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode

/**
 * Resolves the stream URL for [targetEpisode] and, on success, sets the
 * [castTargetData] holder with the episode metadata and stream URL.
 *
 * Must be called from a coroutine scope.
 */
internal suspend fun resolveAndCast(
    viewModel: DetailsViewModel,
    targetEpisode: Episode,
    providerName: String,
    activeAnime: Anime,
    context: Context,
    isResolving: MutableState<Boolean>,
    castTargetData: MutableState<CastEpisodeData?>,
) {
    val result = viewModel.resolveStream(targetEpisode, providerName)
    // Reset on both outcomes, before the result is checked.
    isResolving.value = false
    if (result != null && result.url.isNotBlank()) {
        // The title joins the anime and episode names, for example "Title - Episode 3". The
        // referer falls back to the episode page URL.
        castTargetData.value = CastEpisodeData(
            "${activeAnime.cleanTitle} - ${targetEpisode.title}",
            result.url,
            activeAnime.normalizedPosterUrl,
            result.referer ?: targetEpisode.url,
        )
    } else {
        Toast.makeText(context, "Gagal memuat link streaming untuk TV", Toast.LENGTH_SHORT).show()
    }
}
