/*
 * Holds the library screen's state: bookmarks, watch history and downloads, each mirrored from a
 * repository flow that init collects into a private MutableStateFlow. Bookmarks are combined with
 * a watch-progress map to derive per-category counts and a sorted, category-filtered list. Both
 * derived flows run only while observed and stop five seconds after the last subscriber leaves.
 * The tab, sort and category setters only replace flow values, which re-runs the combines.
 * Deletions, refresh and cancellation launch calls in viewModelScope and change no list directly,
 * so updated lists reach the UI only through the collected flows.
 */
package com.telriro.anindo.ui.screens.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.AnimeSortOrder
import com.telriro.anindo.core.model.AnimeWatchProgress
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LibraryViewModel : ViewModel() {

    /**
     * Read from the application singleton when the view model is built, so AnindoApp.instance must
     * already be set by then.
     */
    private val repository = AnindoApp.instance.repository

    private val _selectedTab = MutableStateFlow(LibraryTab.BOOKMARKS)
    val selectedTab: StateFlow<LibraryTab> = _selectedTab.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _bookmarks = MutableStateFlow<List<Anime>>(emptyList())
    private val _bookmarkSortOrder = MutableStateFlow(AnimeSortOrder.DEFAULT)
    val bookmarkSortOrder: StateFlow<AnimeSortOrder> = _bookmarkSortOrder.asStateFlow()
    
    private val _selectedBookmarkCategory = MutableStateFlow(BookmarkCategory.ALL)
    val selectedBookmarkCategory: StateFlow<BookmarkCategory> = _selectedBookmarkCategory.asStateFlow()
    
    /**
     * Keyed by Anime.computedId; both derived flows look bookmarks up by that key.
     */
    private val _progressMap = MutableStateFlow<Map<String, AnimeWatchProgress>>(emptyMap())
    val progressMap: StateFlow<Map<String, AnimeWatchProgress>> = _progressMap.asStateFlow()

    val bookmarks: StateFlow<List<Anime>> = _bookmarks.asStateFlow()
    
    /**
     * Uses the same three predicates as filteredBookmarks, so each count matches the length of the
     * list shown for that category. ALL is the raw bookmark count. A bookmark with no entry in the
     * progress map counts as plan to watch.
     */
    val bookmarkCategoryCounts: StateFlow<Map<BookmarkCategory, Int>> = combine(
        _bookmarks,
        _progressMap
    ) { rawList, progMap ->
        fun isCompleted(anime: Anime, progress: AnimeWatchProgress): Boolean {
            // Example: with 12 total episodes and 12 completed, the first branch marks the anime
            // completed. When totalEpisodes is 0, only the calculateProgress branch at 0.95 or
            // above can mark it completed.
            return (anime.totalEpisodes > 0 && progress.completedCount >= anime.totalEpisodes) ||
                progress.calculateProgress(anime.totalEpisodes) >= 0.95f
        }

        val watching = rawList.count { anime ->
            val progress = progMap[anime.computedId]
            progress != null && progress.totalWatchedCount > 0 && !isCompleted(anime, progress)
        }
        val completed = rawList.count { anime ->
            val progress = progMap[anime.computedId]
            progress != null && isCompleted(anime, progress)
        }
        val planToWatch = rawList.count { anime ->
            val progress = progMap[anime.computedId]
            progress == null || progress.totalWatchedCount == 0
        }
        mapOf(
            BookmarkCategory.ALL to rawList.size,
            BookmarkCategory.WATCHING to watching,
            BookmarkCategory.PLAN_TO_WATCH to planToWatch,
            BookmarkCategory.COMPLETED to completed
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    val filteredBookmarks: StateFlow<List<Anime>> = combine(
        _bookmarks,
        _bookmarkSortOrder,
        _selectedBookmarkCategory,
        _progressMap
    ) { rawList, sortOrder, category, progMap ->
        val sortedList = when (sortOrder) {
            // Keeps the order in which the repository emitted the bookmarks.
            AnimeSortOrder.DEFAULT -> rawList
            // A missing rating is treated as -1, so unrated entries fall after any rating above
            // -1. Equal ratings are then ordered by lowercase title, which makes the tie-break
            // case-insensitive.
            AnimeSortOrder.RATING -> rawList.sortedWith(compareByDescending<Anime> { it.numericRating ?: -1f }.thenBy { it.cleanTitle.lowercase() })
            AnimeSortOrder.A_TO_Z -> rawList.sortedBy { it.cleanTitle.lowercase() }
            AnimeSortOrder.Z_TO_A -> rawList.sortedByDescending { it.cleanTitle.lowercase() }
        }
        
        // Duplicates the helper used for the counts; the two copies must stay identical or the
        // counts and lists will disagree.
        fun isCompleted(anime: Anime, progress: AnimeWatchProgress): Boolean {
            return (anime.totalEpisodes > 0 && progress.completedCount >= anime.totalEpisodes) ||
                progress.calculateProgress(anime.totalEpisodes) >= 0.95f
        }
        
        // Filtering runs after sorting, so every category keeps the chosen sort order.
        when (category) {
            BookmarkCategory.ALL -> sortedList
            BookmarkCategory.WATCHING -> sortedList.filter { anime ->
                val progress = progMap[anime.computedId]
                progress != null && progress.totalWatchedCount > 0 && !isCompleted(anime, progress)
            }
            BookmarkCategory.PLAN_TO_WATCH -> sortedList.filter { anime ->
                val progress = progMap[anime.computedId]
                progress == null || progress.totalWatchedCount == 0
            }
            BookmarkCategory.COMPLETED -> sortedList.filter { anime ->
                val progress = progMap[anime.computedId]
                progress != null && isCompleted(anime, progress)
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _history = MutableStateFlow<List<EpisodeProgressEntity>>(emptyList())
    val history: StateFlow<List<EpisodeProgressEntity>> = _history.asStateFlow()

    private val _downloads = MutableStateFlow<List<DownloadEntity>>(emptyList())
    val downloads: StateFlow<List<DownloadEntity>> = _downloads.asStateFlow()

    /**
     * Each collector runs until viewModelScope is cancelled when the view model is cleared. The
     * cleanup runs in its own coroutine and is not awaited, so early emissions may arrive before
     * it finishes.
     */
    init {
        viewModelScope.launch {
            repository.observeWatchProgressMap().collect { map ->
                _progressMap.value = map
            }
        }
        // One-time startup sanity cleanup of corrupted history entries.
        viewModelScope.launch { repository.cleanupCorruptedHistory() }
        viewModelScope.launch {
            repository.getBookmarkedAnime().collect { anime ->
                _bookmarks.value = anime
            }
        }
        viewModelScope.launch {
            repository.getRecentHistory().collect { h ->
                _history.value = h
            }
        }
        viewModelScope.launch {
            repository.getAllDownloads().collect { d ->
                _downloads.value = d
            }
        }
    }

    fun selectTab(tab: LibraryTab) {
        _selectedTab.value = tab
    }

    fun setBookmarkSortOrder(order: AnimeSortOrder) {
        _bookmarkSortOrder.value = order
    }

    fun selectBookmarkCategory(category: BookmarkCategory) {
        _selectedBookmarkCategory.value = category
    }

    /**
     * The cleanup is awaited first, and the flag then stays true for another 400 ms, so the
     * indicator remains visible even when the cleanup returns at once.
     */
    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            repository.cleanupCorruptedHistory()
            delay(400)
            _isRefreshing.value = false
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            repository.clearHistory()
        }
    }

    fun deleteHistoryItem(episodeUrl: String) {
        viewModelScope.launch {
            repository.deleteHistory(episodeUrl)
        }
    }

    /** Bulk-delete a set of history rows from the library screen. */
    fun deleteHistoryItems(episodeUrls: Set<String>) {
        // An empty set returns here without launching a coroutine or calling the repository.
        if (episodeUrls.isEmpty()) return
        viewModelScope.launch {
            repository.deleteHistoryList(episodeUrls.toList())
        }
    }

    /**
     * The status check runs only after cancelDownload returns and reads the last list collected
     * from the repository.
     */
    fun cancelDownload(downloadId: String) {
        viewModelScope.launch {
            AnindoApp.instance.downloadManager.cancelDownload(downloadId)
            // Work that never started has no worker to mark its row, so a queued row is marked
            // here; a running worker marks its own as it stops.
            if (_downloads.value.any { it.id == downloadId && it.status == "QUEUED" }) {
                AnindoApp.instance.database.downloadDao().updateDownload(downloadId, "CANCELLED", 0, "")
            }
        }
    }

    /**
     * Both values are passed unchanged to the repository, which handles the row and any file.
     */
    fun deleteDownload(id: String, filePath: String = "") {
        viewModelScope.launch {
            repository.deleteDownload(id, filePath)
        }
    }
}
