/*
 * Resolves a stream for the episode URL and title held in the given states, using the provider
 * stored in PlaybackQueue instead of one passed in.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.provider.ProviderRegistry

internal suspend fun resolveAltStream(
    epUrlState: MutableState<String>, epTitleState: MutableState<String>
): StreamResult = ProviderRegistry.resolveStreamForEpisodeUrl(epUrlState.value, epTitleState.value, PlaybackQueue.provider)
