/*
 * Resolves a stream for an already cleaned episode URL with a provider the caller picks, reading
 * only the title from Compose state.
 */
package com.telriro.anindo.ui.screens.player

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.provider.ProviderRegistry

internal suspend fun resolveStream(
    cleanUrl: String, effectiveProvider: String, currentEpTitleState: MutableState<String>
): StreamResult = ProviderRegistry.resolveStreamForEpisodeUrl(cleanUrl, currentEpTitleState.value, effectiveProvider)
