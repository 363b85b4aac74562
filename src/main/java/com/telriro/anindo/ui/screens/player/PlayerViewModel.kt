/*
 * Backs the player screen by turning repository calls into state flows the UI reads, and keeps the
 * shared PlaybackQueue in step with the episode lists it loads. Loading details first shows any
 * cached anime, then follows the repository's resource flow, restarting the bookmark collector and
 * possibly rewriting the queue's anime identity. Stream lookup goes through preloadedStreamMap:
 * prewarmNextEpisode fills it on the IO dispatcher, and resolveStream takes each entry out once
 * before falling back to the repository. Progress saves run outside cancellation and scrobble only
 * when an episode first turns completed.
 */
package com.telriro.anindo.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.tracking.SyncManager
import com.telriro.anindo.core.util.Resource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel for the player screen.
 * Handles resume position, episode progress sync, and next-episode pre-warming.
 */
class PlayerViewModel : ViewModel() {

    private val repository = AnindoApp.getInstance().repository

    /**
     * Shared only while the UI collects, and kept for five seconds after the last collector leaves
     * so a quick resubscribe does not restart the repository query; it starts as an empty map.
     */
    val episodeProgressMap: StateFlow<Map<String, EpisodeProgressEntity>> =
        repository.observeEpisodeProgressMap()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Holds the result of the last getEpisodeProgress call; it stays null until then, or when the
     * episode has no saved progress.
     */
    private val _currentProgress = MutableStateFlow<EpisodeProgressEntity?>(null)
    val currentProgress: StateFlow<EpisodeProgressEntity?> = _currentProgress.asStateFlow()

    /**
     * Written by both getStreamCandidates and loadStreamCandidates, and emptied by
     * loadAnimeDetails when another anime is opened.
     */
    private val _streamCandidates = MutableStateFlow<List<StreamCandidate>>(emptyList())
    val streamCandidates: StateFlow<List<StreamCandidate>> = _streamCandidates.asStateFlow()

    private val _isLoadingCandidates = MutableStateFlow(false)
    val isLoadingCandidates: StateFlow<Boolean> = _isLoadingCandidates.asStateFlow()

    private val _animeDetails = MutableStateFlow<Anime?>(null)
    val animeDetails: StateFlow<Anime?> = _animeDetails.asStateFlow()

    private val _isBookmarked = MutableStateFlow(false)
    val isBookmarked: StateFlow<Boolean> = _isBookmarked.asStateFlow()

    private val _isLoadingDetails = MutableStateFlow(false)
    val isLoadingDetails: StateFlow<Boolean> = _isLoadingDetails.asStateFlow()


    /** Stores pre-resolved stream results so the stream isn't resolved twice */
    private val preloadedStreamMap = ConcurrentHashMap<String, StreamResult>()

    /** The collector of the anime observed last; a new anime's replaces it. */
    private var bookmarkJob: Job? = null

    fun observeBookmark(animeId: String) {
        if (animeId.isBlank()) return
        // Each call stops the previous collector and starts one that mirrors this anime's
        // repository flow into _isBookmarked.
        bookmarkJob?.cancel()
        bookmarkJob = viewModelScope.launch {
            repository.isBookmarked(animeId).collect { bookmarked ->
                _isBookmarked.value = bookmarked
            }
        }
    }

    /**
     * The bookmark flag is not set here; it changes only when the repository flow collected by
     * observeBookmark emits the new value.
     */
    fun toggleBookmark(anime: Anime) {
        viewModelScope.launch { repository.toggleBookmark(anime) }
    }

    fun loadAnimeDetails(
        animeUrl: String,
        providerName: String = "otakudesu",
        animeId: String = ""
    ) {
        if (animeUrl.isBlank()) return
        // The previous anime and its candidates are cleared first, so the screen never shows stale
        // data while the new anime loads.
        _animeDetails.value = null
        _streamCandidates.value = emptyList()
        if (animeId.isNotBlank()) {
            observeBookmark(animeId)
        }
        viewModelScope.launch {
            // A cached copy, if one exists, is shown before the network flow emits; a later
            // Success replaces it.
            repository.getCachedAnime(animeId, animeUrl)?.let { cached ->
                _animeDetails.value = cached
            }
            _isLoadingDetails.value = true
            repository.getAnimeDetails(animeUrl, providerName, animeId).collect { resource ->
                when (resource) {
                    is Resource.Loading -> _isLoadingDetails.value = true
                    is Resource.Success -> {
                        _isLoadingDetails.value = false
                        val (anime, episodes) = resource.data
                        anime?.let { loadedAnime ->
                            _animeDetails.value = loadedAnime
                            // The queue's identity is overwritten only when the queue has no title
                            // or already belongs to this anime, matched by either the computed id
                            // or the caller's id, so opening details of another anime leaves the
                            // queue's current title untouched.
                            if (PlaybackQueue.animeTitle.isBlank() ||
                                PlaybackQueue.animeId == loadedAnime.computedId ||
                                PlaybackQueue.animeId == animeId
                            ) {
                                // Falls back to the caller's id when the loaded anime has none: a
                                // computedId of "" with animeId "abc" stores "abc".
                                PlaybackQueue.animeId = loadedAnime.computedId.ifBlank { animeId }
                                PlaybackQueue.animeTitle = loadedAnime.cleanTitle
                                // The poster is chosen in order: normalized url, then raw
                                // posterUrl, then an empty string.
                                PlaybackQueue.posterUrl = loadedAnime.normalizedPosterUrl.ifBlank { loadedAnime.posterUrl ?: "" }
                            }
                        }
                        if (episodes.isNotEmpty()) {
                            // The current episode's url lets the queue keep its position in the
                            // new list; with no current episode, an empty url is passed.
                            PlaybackQueue.updateEpisodes(episodes, PlaybackQueue.currentEpisode?.url ?: "", providerName)
                        }
                    }
                    is Resource.Error -> _isLoadingDetails.value = false
                }
            }
        }
    }

    /**
     * Suspending twin of loadStreamCandidates for callers that need the list directly; the finally
     * clears the loading flag even when the repository throws, and the exception still reaches the
     * caller.
     */
    suspend fun getStreamCandidates(
        episode: Episode,
        providerName: String
    ): List<StreamCandidate> {
        _isLoadingCandidates.value = true
        try {
            val candidates = repository.getStreamCandidates(episode, providerName)
            _streamCandidates.value = candidates
            return candidates
        } finally {
            _isLoadingCandidates.value = false
        }
    }

    /**
     * Fire-and-forget form: its result reaches the UI only through streamCandidates.
     */
    fun loadStreamCandidates(episode: Episode, providerName: String) {
        viewModelScope.launch {
            _isLoadingCandidates.value = true
            try {
                val candidates = repository.getStreamCandidates(episode, providerName)
                _streamCandidates.value = candidates
            } finally {
                _isLoadingCandidates.value = false
            }
        }
    }

    /**
     * The fetched value, null included, is also published to currentProgress.
     */
    suspend fun getEpisodeProgress(episodeUrl: String): EpisodeProgressEntity? {
        return repository.getEpisodeProgress(episodeUrl).also {
            _currentProgress.value = it
        }
    }

    fun saveProgress(
        animeId: String,
        animeTitle: String,
        animePosterUrl: String,
        episodeUrl: String,
        episodeTitle: String,
        episodeNumber: String = "",
        positionMs: Long,
        durationMs: Long
    ) {
        // Nothing is saved without an episode url or when the duration is zero or less.
        if (episodeUrl.isBlank() || durationMs <= 0) return
        // The save must land when the player is left too, as the view model is cleared then. The
        // save that first finds the episode watched sends it to AniList/MyAnimeList.
        viewModelScope.launch(NonCancellable) {
            // Completion is read before and after the save, and only a false-then-true change
            // scrobbles, so saving an already watched episode again at another position sends
            // nothing.
            val wasWatched = repository.getEpisodeProgress(episodeUrl)?.isCompleted == true
            repository.saveEpisodeProgress(
                animeId = animeId,
                animeTitle = animeTitle,
                animePosterUrl = animePosterUrl,
                episodeUrl = episodeUrl,
                episodeTitle = episodeTitle,
                episodeNumber = episodeNumber,
                positionMs = positionMs,
                durationMs = durationMs
            )
            if (!wasWatched && repository.getEpisodeProgress(episodeUrl)?.isCompleted == true) {
                SyncManager.scrobbleEpisode(animeTitle, episodeNumber, episodeTitle)
            }
        }
    }

    /**
     * Pre-warms the next episode's stream.
     * Resolves the stream for the episode and stores it in preloadedStreamMap
     * so the next playback can reuse it.
     */
    fun prewarmNextEpisode(
        episode: Episode,
        providerName: String
    ) {
        if (episode.url.isBlank()) return
        // Once a result is stored, further calls for the same url do nothing until resolveStream
        // takes it; a failed or blank resolve stores nothing, so a later call tries again.
        if (preloadedStreamMap.containsKey(episode.url)) return // Already preloaded
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val streamResult = repository.resolveStream(episode, providerName)
                if (streamResult != null && streamResult.url.isNotBlank()) {
                    preloadedStreamMap[episode.url] = streamResult
                }
            } catch (e: Exception) {
                // Ignore pre-warm errors
            }
        }
    }

    /**
     * Resolves the full stream for a given episode, leveraging preloaded values.
     */
    suspend fun resolveStream(
        episode: Episode,
        providerName: String
    ): StreamResult? {
        // The entry is removed rather than read, so each preloaded result serves at most one
        // playback and a replay resolves afresh.
        val preloaded = preloadedStreamMap.remove(episode.url)
        if (preloaded != null && preloaded.url.isNotBlank()) {
            return preloaded
        }
        return repository.resolveStream(episode, providerName)
    }

    suspend fun resolveDownloadStream(
        episode: Episode,
        providerName: String
    ): StreamResult? {
        // The preload map is not consulted or filled here; every call goes to the repository.
        return repository.resolveDownloadStream(episode, providerName)
    }


    /**
     * Syncs episode queue in the background after playback starts.
     * Updates PlaybackQueue with the full episode list resolved by the repository.
     */
    fun syncEpisodeQueue(animeId: String, animeTitle: String, currentEpUrl: String, initialProvider: String) {
        viewModelScope.launch {
            // Unlike loadAnimeDetails, the queue is given the provider the repository reports
            // rather than the one passed in, and an empty list leaves the queue as it is.
            val (searchProvider, episodes) = repository.resolveFullEpisodeQueue(animeId, animeTitle, currentEpUrl, initialProvider)
            if (episodes.isNotEmpty()) {
                PlaybackQueue.updateEpisodes(episodes, currentEpUrl, searchProvider)
            }
        }
    }
}
