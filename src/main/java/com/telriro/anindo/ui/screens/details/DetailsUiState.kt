package com.telriro.anindo.ui.screens.details

import com.telriro.anindo.core.model.Episode

/** The anime page's episode list: loading, failed with a message, or loaded. */
sealed class DetailsUiState {
    object Loading : DetailsUiState()
    data class Error(val message: String) : DetailsUiState()
    data class Success(val episodes: List<Episode>) : DetailsUiState()
}
