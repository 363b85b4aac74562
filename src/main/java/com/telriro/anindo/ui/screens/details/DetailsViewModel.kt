package com.telriro.anindo.ui.screens.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.util.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for the anime page: its details and episodes from the repository, the bookmark, the
 * stored progress of each episode, and the stream of an episode to play, open or cast.
 */
class DetailsViewModel : ViewModel() {

    private val repository = AnindoApp.getInstance().repository

    private val _uiState = MutableStateFlow<DetailsUiState>(DetailsUiState.Loading)
    val uiState: StateFlow<DetailsUiState> = _uiState.asStateFlow()

    private val _isBookmarked = MutableStateFlow(false)
    val isBookmarked: StateFlow<Boolean> = _isBookmarked.asStateFlow()

    /** Stored progress keyed by episode URL. */
    val progressMap: StateFlow<Map<String, EpisodeProgressEntity>> =
        repository.observeEpisodeProgressMap()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    private val _animeState = MutableStateFlow<Anime?>(null)
    val animeState: StateFlow<Anime?> = _animeState.asStateFlow()

    private var bookmarkJob: Job? = null
    private var loadJob: Job? = null

    /** Follows the bookmark of [anime], the page's anime until its details load. */
    fun setAnimeInfo(anime: Anime) {
        bookmarkJob?.cancel()
        bookmarkJob = viewModelScope.launch {
            repository.isBookmarked(anime.computedId).collect { _isBookmarked.value = it }
        }
    }

    fun toggleBookmark(anime: Anime) {
        viewModelScope.launch { repository.toggleBookmark(anime) }
    }

    /** Loads the details and episodes; the loaded anime keeps [animeId], the id it is stored under. */
    fun loadEpisodes(animeUrl: String, providerName: String, animeId: String) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            repository.getAnimeDetails(animeUrl, providerName, animeId).collect { resource ->
                when (resource) {
                    is Resource.Loading -> _uiState.value = DetailsUiState.Loading
                    is Resource.Success -> {
                        val (anime, episodes) = resource.data
                        anime?.let { _animeState.value = it.copy(id = animeId) }
                        _uiState.value = DetailsUiState.Success(episodes)
                    }
                    is Resource.Error -> _uiState.value = DetailsUiState.Error(resource.message)
                }
            }
        }
    }

    suspend fun resolveStream(episode: Episode, providerName: String): StreamResult? =
        repository.resolveStream(episode, providerName)
}
