/*
 * Resolves a stream for an episode through the view model, using PlaybackQueue.provider unless it
 * is blank, in which case providerName is used.
 */
package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.player.PlaybackQueue

internal suspend fun resolveStreamResult(
    playerViewModel: PlayerViewModel,
    targetEp: Episode,
    providerName: String
): StreamResult? = playerViewModel.resolveStream(
    episode = targetEp,
    providerName = PlaybackQueue.provider.ifBlank { providerName }
)
