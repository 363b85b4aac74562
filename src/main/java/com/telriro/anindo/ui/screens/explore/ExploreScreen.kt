/*
 * Renders the explore screen from four flows of ExploreViewModel: a top bar with a menu icon and
 * search field, then a body picked by the UI state. Query edits and sort choices go back to the
 * model. The body is an idle prompt, a shimmer placeholder, a sorted result grid with watch
 * progress, or an error view. The error view's retry calls onQueryChange again with the current
 * query.
 */
package com.telriro.anindo.ui.screens.explore

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.ui.components.AnimeGrid
import com.telriro.anindo.ui.components.AnimeSortBar
import com.telriro.anindo.ui.components.AnindoSearchBar
import com.telriro.anindo.ui.components.EmptyState
import com.telriro.anindo.ui.components.ErrorState
import com.telriro.anindo.ui.components.ShimmerGrid

@Composable
fun ExploreScreen(
    onAnimeClick: (Anime) -> Unit,
    onIconClick: () -> Unit = {},
    model: ExploreViewModel = viewModel(),
) {
    // collectAsState recomposes the screen each time one of these flows emits, so every branch
    // below reads the latest values.
    val uiState by model.uiState.collectAsState()
    val query by model.query.collectAsState()
    val sortOrder by model.sortOrder.collectAsState()
    val progressMap by model.progressMap.collectAsState()

    Column(Modifier.fillMaxSize()) {
        // Top bar: icon button + search bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onIconClick defaults to a no-op, so the button still shows but does nothing when the
            // caller passes no handler.
            IconButton(onClick = onIconClick) {
                ExploreMenuIcon()
            }
            // weight(1f) gives the search bar all the row width left after the icon button.
            AnindoSearchBar(
                query = query,
                onQueryChange = { model.onQueryChange(it) },
                placeholder = AppBranding.searchPlaceholder,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(4.dp))

        // A delegated property like uiState cannot be smart cast, so it is copied into a local val
        // here. That lets the Success and Error branches read results and message.
        when (val state = uiState) {
            is ExploreUiState.Idle -> EmptyState(
                subtitle = AppBranding.searchEmptyMessage,
                title = "Jelajahi ${AppBranding.contentUnit}",
                icon = Icons.Default.Search,
            )
            is ExploreUiState.Loading -> ShimmerGrid()
            is ExploreUiState.Success -> Column(Modifier.fillMaxSize()) {
                // The sort bar appears only while results are shown, so sort order changes never
                // show up in the idle, loading or error states.
                AnimeSortBar(
                    selectedOrder = sortOrder,
                    onOrderSelected = { model.setSortOrder(it) },
                )
                AnimeGrid(
                    animeList = state.results,
                    progressMap = progressMap,
                    onAnimeClick = onAnimeClick,
                )
            }
            is ExploreUiState.Error -> ErrorState(
                message = state.message,
                onRetry = { model.onQueryChange(query) },
            )
        }
    }
}
