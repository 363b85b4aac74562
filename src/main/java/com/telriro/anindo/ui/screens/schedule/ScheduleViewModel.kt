/*
 * Holds the schedule screen's state as read-only StateFlows over private mutable ones, fed from
 * the app-wide repository. Construction launches three coroutines in viewModelScope: the weekly
 * schedule load, plus collectors that mirror the bookmarked URLs and the watch progress. The
 * screen reads uiState, selectedDayIndex and the other flows, and calls loadSchedule, selectDay
 * and setSearchQuery; this class only stores the search query and does not apply it.
 */
package com.telriro.anindo.ui.screens.schedule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.repository.AnimeRepository
import com.telriro.anindo.core.model.AnimeWatchProgress
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.concurrent.CancellationException

/**
 * ViewModel untuk Schedule Screen.
 * Jadwal rilis anime mingguan per hari + bookmark integration.
 */
class ScheduleViewModel : ViewModel() {
    /**
     * Taken from the application singleton, so AnindoApp.instance must be set before this
     * ViewModel is created.
     */
    private val repository: AnimeRepository = AnindoApp.instance.repository
    /**
     * Tracks the running schedule collection so that the next loadSchedule call can cancel it
     * first.
     */
    private var scheduleJob: Job? = null

    private val _uiState = MutableStateFlow<ScheduleUiState>(ScheduleUiState.Loading)
    val uiState: StateFlow<ScheduleUiState> = _uiState.asStateFlow()

    /**
     * Starts at 0; loadSchedule only moves it to today while it is still 0, so a tab already
     * picked through selectDay is kept.
     */
    private val _selectedDayIndex = MutableStateFlow(0)
    val selectedDayIndex: StateFlow<Int> = _selectedDayIndex.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _bookmarkedUrls = MutableStateFlow<Set<String>>(emptySet())
    val bookmarkedUrls: StateFlow<Set<String>> = _bookmarkedUrls.asStateFlow()

    private val _progressMap = MutableStateFlow<Map<String, AnimeWatchProgress>>(emptyMap())
    val progressMap: StateFlow<Map<String, AnimeWatchProgress>> = _progressMap.asStateFlow()

    init {
        loadSchedule()
        observeBookmarks()
        observeProgress()
    }

    /** Observe progress tontonan. */
    private fun observeProgress() {
        viewModelScope.launch {
            repository.observeWatchProgressMap().collect { map ->
                _progressMap.value = map
            }
        }
    }

    /** Observe status bookmark. */
    private fun observeBookmarks() {
        viewModelScope.launch {
            repository.getBookmarkedAnime().collect { bookmarkedList ->
                _bookmarkedUrls.value = bookmarkedList.map { it.url }.toSet()
            }
        }
    }

    /** Load jadwal minggu ini. */
    fun loadSchedule(forceRefresh: Boolean = false) {
        // Cancelling the previous job stops its collector from overwriting the state produced by
        // this newer load.
        scheduleJob?.cancel()
        scheduleJob = viewModelScope.launch {
            try {
                // A forced refresh only raises the refreshing flag; a normal load shows Loading
                // unless a list is already displayed, so reloading never blanks visible data.
                if (forceRefresh) {
                    _isRefreshing.value = true
                } else if (_uiState.value !is ScheduleUiState.Success) {
                    _uiState.value = ScheduleUiState.Loading
                }

                // The flow may emit several times for one load, and each emission clears the
                // refreshing flag.
                repository.observeWeeklySchedule(forceRefresh).collect { schedules ->
                    _isRefreshing.value = false
                    if (schedules.isNotEmpty()) {
                        val isFirstResult = _uiState.value !is ScheduleUiState.Success
                        _uiState.value = ScheduleUiState.Success(schedules)

                        // Today is picked once, on the first result of a normal load while the
                        // index is 0. After that the tab is the user's choice and kept, through
                        // forced refreshes and the updates that follow as posters fill in.
                        if (forceRefresh || !isFirstResult || _selectedDayIndex.value != 0) {
                            return@collect
                        }

                        val today = getTodayDayName().lowercase()
                        // Day names are compared in lowercase: on a Friday today is "jumat", so a
                        // list whose third entry has day "Jumat" gives index 2, while no match
                        // leaves the index unchanged.
                        val todayIndex = schedules.indexOfFirst { it.day.lowercase() == today }
                        if (todayIndex != -1) {
                            _selectedDayIndex.value = todayIndex
                        }
                    } else if (_uiState.value !is ScheduleUiState.Success) {
                        _uiState.value = ScheduleUiState.Error(
                            "${AppBranding.scheduleTitle} tidak tersedia atau gagal dimuat."
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Pembatalan job diteruskan, bukan dianggap error.
                throw e
            } catch (e: Exception) {
                // An error replaces the state only when no schedule has been shown yet; a failed
                // refresh keeps the old list.
                if (_uiState.value !is ScheduleUiState.Success) {
                    _uiState.value = ScheduleUiState.Error(
                        e.localizedMessage ?: "Gagal memuat jadwal rilis"
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so the refresh indicator cannot stay
                // on after the job ends.
                _isRefreshing.value = false
            }
        }
    }

    /** Pilih hari tab. */
    fun selectDay(index: Int) {
        // There is no bounds check, so the caller must pass an index that is valid for the current
        // schedule list.
        _selectedDayIndex.value = index
    }

    /** Update search query. */
    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * Nama hari ini dalam bahasa Indonesia (default "Senin").
     */
    fun getTodayDayName(): String {
        // Calendar.getInstance uses the device's default time zone. DAY_OF_WEEK is always one of
        // the seven constants, but the when expression still needs its else branch.
        return when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "Senin"
            Calendar.TUESDAY -> "Selasa"
            Calendar.WEDNESDAY -> "Rabu"
            Calendar.THURSDAY -> "Kamis"
            Calendar.FRIDAY -> "Jumat"
            Calendar.SATURDAY -> "Sabtu"
            Calendar.SUNDAY -> "Minggu"
            else -> "Senin"
        }
    }
}
