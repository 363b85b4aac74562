package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.provider.ProviderRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thin wrapper around [ProviderRegistry.resolveStream] that runs on the IO
 * dispatcher.
 *
 * See [ProviderRegistry.resolveStream] for resolution semantics.
 */
internal suspend fun AnimeRepository.resolveEpisodeStream(
    episode: Episode,
    preferredProvider: String,
): StreamResult? = withContext(Dispatchers.IO) {
    // Nothing is caught here, so registry exceptions reach the caller and a null result passes
    // through unchanged.
    ProviderRegistry.resolveStream(episode, preferredProvider)
}
