/*
 * Drives anime search for the explore screen. Each query change cancels the pending search, waits
 * 500 ms, then collects the repository's search flow into uiState. Successful results are kept
 * unsorted in rawResults, so a sort-order change can re-sort locally without a new search. A blank
 * query resets to Idle and clears rawResults. Watch progress from the repository is mirrored into
 * progressMap while viewModelScope is active.
 */
package com.telriro.anindo.ui.screens.explore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.repository.AnimeRepository
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.AnimeSortOrder
import com.telriro.anindo.core.model.AnimeWatchProgress
import com.telriro.anindo.core.util.Resource

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExploreViewModel : ViewModel() {

    /**
     * Read from the application singleton, so AnindoApp.instance must be set before this view
     * model is created.
     */
    private val repository: AnimeRepository = AnindoApp.instance.repository

    private val _uiState = MutableStateFlow<ExploreUiState>(ExploreUiState.Idle)
    val uiState: StateFlow<ExploreUiState> = _uiState.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()


    private val _sortOrder = MutableStateFlow(AnimeSortOrder.DEFAULT)
    val sortOrder: StateFlow<AnimeSortOrder> = _sortOrder.asStateFlow()


    private val _progressMap = MutableStateFlow<Map<String, AnimeWatchProgress>>(emptyMap())
    val progressMap: StateFlow<Map<String, AnimeWatchProgress>> = _progressMap.asStateFlow()

    private var searchJob: Job? = null

    /**
     * Unsorted results of the last successful search; an empty list means setSortOrder has nothing
     * to re-sort.
     */
    private var rawResults: List<Anime> = emptyList()

    init {
        viewModelScope.launch {
            repository.observeWatchProgressMap().collect { map ->
                _progressMap.value = map
            }
        }
    }

    fun setSortOrder(order: AnimeSortOrder) {
        _sortOrder.value = order
        // Re-apply sort on existing results without hitting API
        if (rawResults.isNotEmpty()) {
            // rawResults is not cleared when a new search starts, so calling this while that
            // search is loading shows the previous query's results again.
            _uiState.value = ExploreUiState.Success(applySort(rawResults, order))
        }
    }

    private fun applySort(list: List<Anime>, order: AnimeSortOrder): List<Anime> = when (order) {
        AnimeSortOrder.DEFAULT  -> list
        // Unrated anime count as -1, so ratings 8.1, null and 7.5 sort as 8.1, 7.5, null; equal
        // ratings fall back to title order.
        AnimeSortOrder.RATING   -> list.sortedWith(
            compareByDescending<Anime> { it.numericRating ?: -1f }
                .thenBy { it.cleanTitle.lowercase() }
        )
        // Lowercasing makes the order case-insensitive, so "akira" sorts before "Bleach".
        AnimeSortOrder.A_TO_Z   -> list.sortedBy { it.cleanTitle.lowercase() }
        AnimeSortOrder.Z_TO_A   -> list.sortedByDescending { it.cleanTitle.lowercase() }
    }

    fun onQueryChange(newQuery: String) {
        _query.value = newQuery

        // Cancelling before the blank check stops a pending search from overwriting Idle after the
        // query is cleared.
        searchJob?.cancel()

        if (newQuery.isBlank()) {
            _uiState.value = ExploreUiState.Idle
            rawResults = emptyList()
            return
        }

        searchJob = viewModelScope.launch {
            // Typing "nar" and then "naru" within 500 ms cancels the first job here, so only
            // "naru" reaches the repository.
            delay(500) // debounce

            repository.searchAnime(newQuery).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {
                        _uiState.value = ExploreUiState.Loading
                    }
                    is Resource.Success -> {
                        // Storing the unsorted list lets a later switch back to DEFAULT restore
                        // the repository's order.
                        rawResults = resource.data
                        _uiState.value = ExploreUiState.Success(
                            applySort(resource.data, _sortOrder.value)
                        )
                    }
                    is Resource.Error -> {
                        _uiState.value = ExploreUiState.Error(resource.message)
                    }
                }
            }
        }
    }
}
