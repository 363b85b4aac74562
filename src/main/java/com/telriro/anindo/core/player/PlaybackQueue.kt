package com.telriro.anindo.core.player

import com.telriro.anindo.core.model.Episode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton that holds the current episode list and playback position.
 * Acts as the single source of truth for episode queue ordering.
 */
object PlaybackQueue {

    private val _episodes = MutableStateFlow<List<Episode>>(emptyList())
    val episodes: StateFlow<List<Episode>> = _episodes.asStateFlow()

    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    var animeId: String = ""
    var animeTitle: String = ""
    var posterUrl: String = ""
    var provider: String = "otakudesu"

    /**
     * Set the queue with a full episode list and the index to start playback at.
     */
    fun setQueue(
        animeId: String,
        animeTitle: String,
        posterUrl: String,
        provider: String,
        episodeList: List<Episode>,
        startIndex: Int
    ) {
        this.animeId = animeId
        this.animeTitle = animeTitle
        this.posterUrl = posterUrl
        this.provider = provider
        this._episodes.value = episodeList
        this._currentIndex.value = startIndex
    }

    fun hasNext(): Boolean {
        val eps = _episodes.value
        val idx = _currentIndex.value
        return idx >= 0 && idx < eps.size - 1
    }

    fun hasPrevious(): Boolean = _currentIndex.value > 0

    val currentEpisode: Episode?
        get() {
            val eps = _episodes.value
            val idx = _currentIndex.value
            return if (idx >= 0 && idx < eps.size) eps[idx] else null
        }

    val nextEpisode: Episode?
        get() {
            val eps = _episodes.value
            val idx = _currentIndex.value
            return if (idx >= 0 && idx < eps.size - 1) eps[idx + 1] else null
        }

    val previousEpisode: Episode?
        get() {
            val eps = _episodes.value
            val idx = _currentIndex.value
            return if (idx > 0) eps[idx - 1] else null
        }

    /**
     * Move to next episode. Returns the new current episode, or null if at end.
     */
    fun moveToNext(): Episode? {
        val next = nextEpisode ?: return null
        _currentIndex.value = _currentIndex.value + 1
        return next
    }

    /**
     * Move to previous episode. Returns the new current episode, or null if at start.
     */
    fun moveToPrevious(): Episode? {
        val prev = previousEpisode ?: return null
        _currentIndex.value = _currentIndex.value - 1
        return prev
    }

    /**
     * Move to a specific index. Returns the episode at that index, or null if out of range.
     */
    fun moveToIndex(index: Int): Episode? {
        val eps = _episodes.value
        if (index < 0 || index >= eps.size) return null
        _currentIndex.value = index
        return eps[index]
    }

    /**
     * Replaces the episode list of the current queue.
     * Preserves the currently playing episode by finding its new index.
     * Optionally updates the provider if a new one is passed.
     */
    fun updateEpisodes(episodeList: List<Episode>, currentEpUrl: String, newProvider: String? = null) {
        if (episodeList.isEmpty()) return
        
        newProvider?.let {
            if (it.isNotBlank()) {
                provider = it
            }
        }

        _episodes.value = episodeList

        // Try to locate the current episode in the updated list to preserve our index
        val newIndex = episodeList.indexOfFirst { it.url == currentEpUrl }
        if (newIndex != -1) {
            _currentIndex.value = newIndex
        } else if (_currentIndex.value < 0 || _currentIndex.value >= episodeList.size) {
            _currentIndex.value = 0
        }
    }

    /**
     * Clear the queue and reset state.
     */
    fun clear() {
        _episodes.value = emptyList()
        _currentIndex.value = -1
        animeId = ""
        animeTitle = ""
        posterUrl = ""
        provider = "otakudesu"
    }
}
