/*
 * Sealed screen states for the home: a feed tab's list is loading, loaded, or failed with a
 * message, and search adds an idle state for when nothing is typed. FeedTab names the two feeds.
 */
package com.telriro.anindo.ui.screens.ongoing

import com.telriro.anindo.core.model.Anime

/** One feed tab's list as the home shows it. */
sealed class OngoingUiState {
    data object Loading : OngoingUiState()
    data class Success(val list: List<Anime>) : OngoingUiState()
    data class Error(val message: String) : OngoingUiState()
}

/** The home search: nothing typed, searching, the results, or why it failed. */
sealed class SearchUiState {
    data object Idle : SearchUiState()
    data object Loading : SearchUiState()
    data class Success(val results: List<Anime>) : SearchUiState()
    data class Error(val message: String) : SearchUiState()
}

/** The home's two feeds. */
enum class FeedTab { ONGOING, COMPLETED }
