/*
 * Holds the supporter screen's state as three read-only StateFlows (loading, supporter response
 * and error message) and fills them by fetching from the repository as soon as the ViewModel is
 * created. Each load reads the configured API URL from the settings at that moment, so a changed
 * URL takes effect on the next call to loadSupporters.
 */
package com.telriro.anindo.ui.screens.supporter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.repository.SupporterRepository
import com.telriro.anindo.core.data.settings.SettingsManager
import com.telriro.anindo.core.model.DonationGoal
import com.telriro.anindo.core.model.SupporterResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SupporterViewModel : ViewModel() {

    private val repository: SupporterRepository = AnindoApp.instance.supporterRepository
    private val settingsManager: SettingsManager = AnindoApp.instance.settingsManager

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * A placeholder with status "init", no supporters and the default goal, so observers have a
     * value to show before the first fetch finishes.
     */
    private val _supporterData = MutableStateFlow(
        SupporterResponse(
            status = "init",
            creator = "examplecreator",
            trakteerUrl = "https://trakteer.id/examplecreator",
            goal = DonationGoal.DEFAULT,
            totalSupporters = 0,
            supporters = emptyList()
        )
    )
    val supporterData: StateFlow<SupporterResponse> = _supporterData.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    init {
        loadSupporters()
    }

    fun loadSupporters() {
        viewModelScope.launch {
            _isLoading.value = true
            // Cleared at each start so that a message from an earlier attempt does not stay up
            // during a retry.
            _errorMessage.value = null

            val url = settingsManager.trakteerApiUrl.value
            val result = repository.getSupporters(url)

            // On success the response replaces the data even when its status is "offline", which
            // only adds a notice. On failure the previous data stays, and the message falls back
            // to a fixed hint when the error has no localized message.
            result.onSuccess { response ->
                _supporterData.value = response
                if (response.status == "offline") {
                    _errorMessage.value = "Menampilkan data tersimpan terakhir (Mode Offline)"
                }
            }.onFailure { error ->
                _errorMessage.value = "Gagal memuat data pendukung: ${error.localizedMessage ?: "Cek koneksi internet"}"
            }

            _isLoading.value = false
        }
    }
}
