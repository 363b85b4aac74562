/*
 * Resolves an episode's stream through PlayerViewModel.resolveStream, naming the provider
 * PlaybackQueue holds at call time; a null result passes straight back to the caller.
 */
package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.player.PlaybackQueue

private suspend fun resolveEpisodeStream(
    playerViewModel: PlayerViewModel,
    episode: Episode,
): StreamResult? {
    return playerViewModel.resolveStream(
        episode = episode,
        providerName = PlaybackQueue.provider,
    )
}
