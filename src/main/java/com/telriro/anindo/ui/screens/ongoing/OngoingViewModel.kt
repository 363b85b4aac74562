/*
 * Holds the screen state for two paginated anime feeds (ongoing and completed), a debounced search
 * and a continue-watching shelf, all read from the app's shared repository. Each feed keeps an
 * unsorted raw list. Every load, page fetch or sort change rebuilds that feed's exposed Success
 * state by sorting the raw list with the current order, so choosing DEFAULT again restores
 * repository order. A feed must reach Success from a full load before it can fetch further pages.
 * A forced refresh resets that feed's page counter and cancels its in-flight page.
 */
package com.telriro.anindo.ui.screens.ongoing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.AnimeSortOrder
import com.telriro.anindo.core.model.AnimeWatchProgress
import com.telriro.anindo.core.util.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OngoingViewModel : ViewModel() {
    /**
     * Taken from the application singleton when this view model is constructed, so the app
     * instance must already be set up by then.
     */
    private val repository = AnindoApp.getInstance().repository

    /**
     * Exposed state for the ongoing tab; once the raw list holds items, later errors leave this
     * state as it is.
     */
    private val _uiState = MutableStateFlow<OngoingUiState>(OngoingUiState.Loading)
    val uiState: StateFlow<OngoingUiState> = _uiState.asStateFlow()

    /**
     * Same role for the completed tab, which stays Loading until a completed load is started,
     * normally when the tab is first shown.
     */
    private val _completedUiState = MutableStateFlow<OngoingUiState>(OngoingUiState.Loading)
    val completedUiState: StateFlow<OngoingUiState> = _completedUiState.asStateFlow()

    private val _activeFeedTab = MutableStateFlow(FeedTab.ONGOING)
    val activeFeedTab: StateFlow<FeedTab> = _activeFeedTab.asStateFlow()

    private val _sortOrder = MutableStateFlow(AnimeSortOrder.DEFAULT)
    val sortOrder: StateFlow<AnimeSortOrder> = _sortOrder.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _progressMap = MutableStateFlow<Map<String, AnimeWatchProgress>>(emptyMap())
    val progressMap: StateFlow<Map<String, AnimeWatchProgress>> = _progressMap.asStateFlow()

    /**
     * Handles to launched work. The full loads and the search cancel their own previous job before
     * replacing it; the page loaders rely on their loading flags instead.
     */
    private var ongoingJob: Job? = null
    private var completedJob: Job? = null
    private var searchJob: Job? = null
    private var loadMoreOngoingJob: Job? = null
    private var loadMoreCompletedJob: Job? = null

    /**
     * Keeps only entries with a saved playback position above zero, capped at the first eight in
     * the order the repository emits. For example, twelve history rows with three at position 0
     * yield the first eight of the remaining nine. Collection stops five seconds after the last
     * subscriber leaves.
     */
    val continueWatching: StateFlow<List<EpisodeProgressEntity>> = repository.getRecentHistory()
        .map { list -> list.filter { it.playbackPositionMs > 0 }.take(8) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Unsorted copies in repository order, with fetched pages appended; sorting always starts from
     * these so that DEFAULT can return to the original order.
     */
    private var rawList: List<Anime> = emptyList()
    private var rawCompletedList: List<Anime> = emptyList()

    // ── Pagination State ──
    private var ongoingPage = 3
    /**
     * Page counters hold the last page already covered: ongoing starts at 3 and completed at 2, so
     * the first page fetch asks for page 4 and page 3 respectively.
     */
    private var completedPage = 2
    private val _isOngoingLoadingMore = MutableStateFlow(false)
    val isOngoingLoadingMore: StateFlow<Boolean> = _isOngoingLoadingMore.asStateFlow()
    private val _isCompletedLoadingMore = MutableStateFlow(false)
    val isCompletedLoadingMore: StateFlow<Boolean> = _isCompletedLoadingMore.asStateFlow()
    /**
     * These turn false once a page returns nothing or nothing new, and go back to true only on a
     * forced refresh.
     */
    private val _canLoadMoreOngoing = MutableStateFlow(true)
    val canLoadMoreOngoing: StateFlow<Boolean> = _canLoadMoreOngoing.asStateFlow()
    private val _canLoadMoreCompleted = MutableStateFlow(true)
    val canLoadMoreCompleted: StateFlow<Boolean> = _canLoadMoreCompleted.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchUiState = MutableStateFlow<SearchUiState>(SearchUiState.Idle)
    val searchUiState: StateFlow<SearchUiState> = _searchUiState.asStateFlow()

    private val _searchSortOrder = MutableStateFlow(AnimeSortOrder.DEFAULT)
    val searchSortOrder: StateFlow<AnimeSortOrder> = _searchSortOrder.asStateFlow()

    /**
     * Unsorted search hits, kept so that a change of search sort order can re-sort them without
     * querying again.
     */
    private var rawSearchResults: List<Anime> = emptyList()

    /**
     * Only the ongoing feed loads up front; the completed feed waits for setFeedTab.
     */
    init {
        loadOngoing()
        observeProgress()
    }

    /**
     * Mirrors the repository's progress map into a state flow for as long as viewModelScope lives.
     */
    private fun observeProgress() {
        viewModelScope.launch {
            repository.observeWatchProgressMap().collect { map ->
                _progressMap.value = map
            }
        }
    }

    fun setFeedTab(tab: FeedTab) {
        _activeFeedTab.value = tab
        // Completed data is requested the first time its tab is shown, and again on any later
        // visit while its raw list is still empty, for example after an error.
        if (tab == FeedTab.COMPLETED && rawCompletedList.isEmpty()) {
            loadCompleted()
        }
    }

    /**
     * Re-sorts both feeds with the one shared order. An empty feed keeps its Loading or Error
     * state instead of becoming an empty Success.
     */
    fun setSortOrder(order: AnimeSortOrder) {
        _sortOrder.value = order
        if (rawList.isNotEmpty()) {
            _uiState.value = OngoingUiState.Success(applySort(rawList, order))
        }
        if (rawCompletedList.isNotEmpty()) {
            _completedUiState.value = OngoingUiState.Success(applySort(rawCompletedList, order))
        }
    }

    fun setSearchSortOrder(order: AnimeSortOrder) {
        _searchSortOrder.value = order
        if (rawSearchResults.isNotEmpty()) {
            _searchUiState.value = SearchUiState.Success(applySort(rawSearchResults, order))
        }
    }

    /**
     * Returns a new list for every order except DEFAULT, which hands back the input unchanged.
     * Under RATING a missing rating counts as -1, so unrated entries go last, and equal ratings
     * fall back to case-insensitive title order: 8.1 "beta", unrated "apple" and 8.1 "Alpha" give
     * Alpha, beta, apple.
     */
    private fun applySort(list: List<Anime>, order: AnimeSortOrder): List<Anime> {
        return when (order) {
            AnimeSortOrder.DEFAULT -> list
            AnimeSortOrder.RATING -> list.sortedWith(
                compareByDescending<Anime> { it.numericRating ?: -1.0f }
                    .thenBy { it.cleanTitle.lowercase() }
            )
            AnimeSortOrder.A_TO_Z -> list.sortedBy { it.cleanTitle.lowercase() }
            AnimeSortOrder.Z_TO_A -> list.sortedByDescending { it.cleanTitle.lowercase() }
        }
    }

    fun onSearchQueryChange(newQuery: String) {
        _searchQuery.value = newQuery
        // Cancelling the previous job is what makes the debounce work. Each keystroke within 400
        // ms drops the earlier job while it is still waiting, so only the last query reaches the
        // repository.
        searchJob?.cancel()

        // A blank query clears the results and launches no work.
        if (newQuery.isBlank()) {
            _searchUiState.value = SearchUiState.Idle
            rawSearchResults = emptyList()
            return
        }

        searchJob = viewModelScope.launch {
            _searchUiState.value = SearchUiState.Loading
            delay(400L) // Debounce
            repository.searchAnime(newQuery).collect { resource ->
                when (resource) {
                    is Resource.Loading -> _searchUiState.value = SearchUiState.Loading
                    is Resource.Success -> {
                        // Stored before sorting so that setSearchSortOrder can re-sort these same
                        // hits.
                        rawSearchResults = resource.data
                        _searchUiState.value = SearchUiState.Success(applySort(resource.data, _searchSortOrder.value))
                    }
                    is Resource.Error -> _searchUiState.value = SearchUiState.Error(resource.message)
                }
            }
        }
    }

    fun clearSearch() {
        _searchQuery.value = ""
        _searchUiState.value = SearchUiState.Idle
        rawSearchResults = emptyList()
        searchJob?.cancel()
    }

    /**
     * Raises _isRefreshing for the length of a forced reload of whichever tab is active at the
     * time of the call.
     */
    fun refreshOngoing() {
        viewModelScope.launch {
            _isRefreshing.value = true
            if (_activeFeedTab.value == FeedTab.ONGOING) {
                loadOngoing(forceRefresh = true)
            } else {
                loadCompleted(forceRefresh = true)
            }
            // The loads only launch their work, so the spinner waits for it: the list's flow ends
            // once the providers have answered (or a newer load cancels it).
            (if (_activeFeedTab.value == FeedTab.ONGOING) ongoingJob else completedJob)?.join()
            _isRefreshing.value = false
        }
    }

    fun removeHistoryItem(episodeUrl: String) {
        viewModelScope.launch {
            repository.deleteHistory(episodeUrl)
        }
    }

    /**
     * Without forceRefresh, newly fetched data is merged into any list already held; with
     * forceRefresh it replaces that list.
     */
    fun loadOngoing(forceRefresh: Boolean = false) {
        if (forceRefresh) {
            // The next loadMoreOngoing after a refresh requests page 4; a page still loading is
            // dropped, so it neither lands on the new list nor moves the counter.
            loadMoreOngoingJob?.cancel()
            ongoingPage = 3
            _canLoadMoreOngoing.value = true
            _isOngoingLoadingMore.value = false
        }
        ongoingJob?.cancel()
        ongoingJob = viewModelScope.launch {
            repository.getOngoingAnime(forceRefresh).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {
                        // Loading is shown only when there is nothing to keep on screen, so a
                        // reload leaves the current list visible.
                        if (rawList.isEmpty()) {
                            _uiState.value = OngoingUiState.Loading
                        }
                    }
                    is Resource.Success -> {
                        // The merge keeps the existing order and any appended pages. For example,
                        // held [A, B, C] and fetched [B2, D], where B2 shares B's url, become [A,
                        // B2, C, D]: B is updated in place and D is appended.
                        if (!forceRefresh && rawList.isNotEmpty()) {
                            val newMap = resource.data.associateBy { it.url }
                            val updatedList = rawList.map { existing -> newMap[existing.url] ?: existing }
                            val existingUrls = updatedList.map { it.url }.toSet()
                            val trulyNew = resource.data.filter { it.url !in existingUrls }
                            rawList = updatedList + trulyNew
                        } else {
                            // A forced refresh drops the pages appended by loadMoreOngoing, which
                            // matches the page counter reset above.
                            rawList = resource.data
                        }
                        _uiState.value = OngoingUiState.Success(applySort(rawList, _sortOrder.value))
                    }
                    is Resource.Error -> {
                        // An error replaces the screen only when no list exists; otherwise the old
                        // list stays. Clearing _isRefreshing here ends the refresh indicator even
                        // before the job finishes.
                        if (rawList.isEmpty()) {
                            _uiState.value = OngoingUiState.Error(resource.message)
                        }
                        _isRefreshing.value = false
                    }
                }
            }
        }
    }

    /**
     * Works like loadOngoing for the completed feed, using its own list, job, page counter and
     * state.
     */
    fun loadCompleted(forceRefresh: Boolean = false) {
        if (forceRefresh) {
            // The next loadMoreCompleted after a refresh requests page 3; a page still loading is
            // dropped.
            loadMoreCompletedJob?.cancel()
            completedPage = 2
            _canLoadMoreCompleted.value = true
            _isCompletedLoadingMore.value = false
        }
        completedJob?.cancel()
        completedJob = viewModelScope.launch {
            repository.getCompletedAnime(forceRefresh).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {
                        if (rawCompletedList.isEmpty()) {
                            _completedUiState.value = OngoingUiState.Loading
                        }
                    }
                    is Resource.Success -> {
                        // Uses the same url-based merge as the ongoing feed.
                        if (!forceRefresh && rawCompletedList.isNotEmpty()) {
                            val newMap = resource.data.associateBy { it.url }
                            val updatedList = rawCompletedList.map { existing -> newMap[existing.url] ?: existing }
                            val existingUrls = updatedList.map { it.url }.toSet()
                            val trulyNew = resource.data.filter { it.url !in existingUrls }
                            rawCompletedList = updatedList + trulyNew
                        } else {
                            rawCompletedList = resource.data
                        }
                        _completedUiState.value = OngoingUiState.Success(applySort(rawCompletedList, _sortOrder.value))
                    }
                    is Resource.Error -> {
                        if (rawCompletedList.isEmpty()) {
                            _completedUiState.value = OngoingUiState.Error(resource.message)
                        }
                        _isRefreshing.value = false
                    }
                }
            }
        }
    }

    fun loadMoreOngoing() {
        // Allows one page request at a time, none after the end of the feed was reached, and none
        // while the feed is Loading or Error.
        if (_isOngoingLoadingMore.value || !_canLoadMoreOngoing.value) return
        // Don't load more data until the first (initial) page is fully loaded
        if (_uiState.value !is OngoingUiState.Success) return
        
        loadMoreOngoingJob = viewModelScope.launch {
            _isOngoingLoadingMore.value = true
            try {
                // The counter advances only after a non-empty page, so an empty result or a thrown
                // fetch leaves ongoingPage where it was.
                val nextPage = ongoingPage + 1
                val moreItems = repository.fetchMoreOngoing(nextPage)
                // A refresh that cancelled this load ends it here, whatever the fetch returned.
                ensureActive()
                if (moreItems.isNotEmpty()) {
                    ongoingPage = nextPage
                    val existingUrls = rawList.map { it.url }.toSet()
                    val trulyNew = moreItems.filter { it.url !in existingUrls }
                    // A page that holds only urls already present counts as the end of the feed,
                    // even though ongoingPage has already moved forward.
                    if (trulyNew.isNotEmpty()) {
                        rawList = rawList + trulyNew
                        _uiState.value = OngoingUiState.Success(applySort(rawList, _sortOrder.value))
                    } else {
                        _canLoadMoreOngoing.value = false
                    }
                } else {
                    _canLoadMoreOngoing.value = false
                }
            } catch (e: Exception) {
                // Silently fail to avoid crash.
            } finally {
                // Cleared in every outcome, including cancellation by a refresh, so the guard
                // above cannot stay stuck.
                _isOngoingLoadingMore.value = false
            }
        }
    }

    fun loadMoreCompleted() {
        // Uses the same guards as loadMoreOngoing, applied to the completed feed.
        if (_isCompletedLoadingMore.value || !_canLoadMoreCompleted.value) return
        // Don't load more data until the first (initial) page is fully loaded
        if (_completedUiState.value !is OngoingUiState.Success) return

        loadMoreCompletedJob = viewModelScope.launch {
            _isCompletedLoadingMore.value = true
            try {
                // For example, after a refresh completedPage is 2, so this asks for page 3 and
                // sets the counter to 3 only if that page had items.
                val nextPage = completedPage + 1
                val moreItems = repository.fetchMoreCompleted(nextPage)
                ensureActive()
                if (moreItems.isNotEmpty()) {
                    completedPage = nextPage
                    val existingUrls = rawCompletedList.map { it.url }.toSet()
                    val trulyNew = moreItems.filter { it.url !in existingUrls }
                    // As with the ongoing feed, a page made up only of urls already held ends
                    // paging for this feed.
                    if (trulyNew.isNotEmpty()) {
                        rawCompletedList = rawCompletedList + trulyNew
                        _completedUiState.value = OngoingUiState.Success(applySort(rawCompletedList, _sortOrder.value))
                    } else {
                        _canLoadMoreCompleted.value = false
                    }
                } else {
                    _canLoadMoreCompleted.value = false
                }
            } catch (e: Exception) {
                // Fail silently
            } finally {
                // Always reset, so a refresh that cancelled this job can start paging again.
                _isCompletedLoadingMore.value = false
            }
        }
    }
}
