/*
 * Packs everything needed to play one episode into a no-argument function so it can be used
 * directly as a click handler. Calling it launches resolveAndPlayEpisode in the given scope,
 * guarded by the shared loading flag.
 */
package com.telriro.anindo.ui.screens.details

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayEpisodeAction(
    private val scope: CoroutineScope,
    private val viewModel: DetailsViewModel,
    private val episode: Episode,
    private val providerName: String,
    private val targetAnime: Anime,
    private val state: DetailsUiState,
    private val selectedIndex: Int,
    private val onPlayEpisode: (String, String, String, String) -> Unit,
    private val context: Context,
    private val loadingEpisodePlay: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Ignores taps while a resolve is running, so repeated clicks do not start parallel
        // requests.
        if (loadingEpisodePlay.value) return
        // Set before launching so a second tap arriving before the coroutine runs is already
        // blocked.
        loadingEpisodePlay.value = true
        scope.launch {
            resolveAndPlayEpisode(
                viewModel, episode, providerName, targetAnime, state, selectedIndex,
                onPlayEpisode, context, loadingEpisodePlay
            )
        }
    }
}
