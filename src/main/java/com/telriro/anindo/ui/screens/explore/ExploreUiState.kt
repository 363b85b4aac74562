/*
 * Models the explore screen's four display states: idle, loading, a list of anime results, or an
 * error message.
 */
package com.telriro.anindo.ui.screens.explore

import com.telriro.anindo.core.model.Anime

sealed class ExploreUiState {
    object Idle : ExploreUiState()
    object Loading : ExploreUiState()
    data class Success(val results: List<Anime>) : ExploreUiState()
    data class Error(val message: String) : ExploreUiState()
}
