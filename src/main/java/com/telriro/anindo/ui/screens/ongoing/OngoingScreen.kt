/*
 * Renders a Compose screen that shows either a feed of titles or a search view, and all its
 * content comes from state flows on OngoingViewModel. Search mode is on while the local
 * isSearchActive flag is set or the view model's query is non-blank. In that mode the top bar
 * becomes a search field and the body renders SearchUiState. Otherwise a pull-to-refresh area
 * shows whichever feed state matches the active tab, under a header built by FeedHeaderContent.
 * Each way out of search clears the flag and calls clearSearch together, and callbacks are wrapped
 * in remember so the child composables get stable lambdas.
 */
package com.telriro.anindo.ui.screens.ongoing

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.ui.components.AnimeGrid
import com.telriro.anindo.ui.components.AnimeSortBar
import com.telriro.anindo.ui.components.AnindoSearchBar
import com.telriro.anindo.ui.components.EmptyState
import com.telriro.anindo.ui.components.ErrorState
import com.telriro.anindo.ui.components.ShimmerGrid

/**
 * Entry point for the feed screen; onEpisodeProgressClick is forwarded to the header as
 * onHistoryClick, and the default viewModel() call resolves the view model from the nearest
 * ViewModelStoreOwner, so it outlives recompositions of this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OngoingScreen(
    onAnimeClick: (Anime) -> Unit,
    onBackClick: () -> Unit = {},
    onRetry: () -> Unit = {},
    onEpisodeProgressClick: (EpisodeProgressEntity) -> Unit = {},
    viewModel: OngoingViewModel = viewModel()
) {
    // collectAsState with no initial value reads each StateFlow's current value, so the first
    // frame already has real state, and every later emission recomposes the parts that read it.
    val uiState by viewModel.uiState.collectAsState()
    val completedUiState by viewModel.completedUiState.collectAsState()
    val activeFeedTab by viewModel.activeFeedTab.collectAsState()
    val sortOrder by viewModel.sortOrder.collectAsState()
    val progressMap by viewModel.progressMap.collectAsState()
    val continueWatching by viewModel.continueWatching.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val isOngoingLoadingMore by viewModel.isOngoingLoadingMore.collectAsState()
    val isCompletedLoadingMore by viewModel.isCompletedLoadingMore.collectAsState()

    // The query is held in the view model rather than here, so it drives both the top bar choice
    // and the body even when isSearchActive is false.
    val searchQuery by viewModel.searchQuery.collectAsState()
    val searchUiState by viewModel.searchUiState.collectAsState()
    val searchSortOrder by viewModel.searchSortOrder.collectAsState()
    
    // Plain remember, not rememberSaveable, so this flag resets when the composition is recreated;
    // a non-blank query still keeps search mode visible in that case.
    var isSearchActive by remember { mutableStateOf(false) }
    
    // Keyed on viewModel so BackHandler receives the same lambda across recompositions; both steps
    // are needed because search mode stays on while either the flag or the query is set.
    val handleBackSearch = remember(viewModel) {
        {
            isSearchActive = false
            viewModel.clearSearch()
        }
    }
    
    // Back closes the search mode while it is open or a query is typed
    BackHandler(enabled = isSearchActive || searchQuery.isNotBlank(), onBack = handleBackSearch)
    
    Column(modifier = Modifier.fillMaxSize()) {
        // This is the exact negation of the search-mode test below, so the header bar and the body
        // always agree on which mode is showing.
        if (!isSearchActive && searchQuery.isBlank()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, end = 8.dp, top = 6.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // onBackClick defaults to an empty lambda, so this button does nothing unless
                    // the caller supplies navigation.
                    IconButton(onClick = onBackClick, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) })
                    Text(
                        AppBranding.appName,
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // No key is needed here because the lambda only writes the remembered state
                // holder, which stays the same object for the life of the composition.
                IconButton(
                    onClick = remember { { isSearchActive = true } },
                    content = { Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.primary) }
                )
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 6.dp, end = 8.dp, top = 6.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Mirrors handleBackSearch, so the on-screen arrow and the system back gesture
                // leave search in the same way.
                IconButton(
                    onClick = remember(viewModel) { { isSearchActive = false; viewModel.clearSearch() } },
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                )
                Spacer(Modifier.width(4.dp))
                AnindoSearchBar(
                    query = searchQuery,
                    onQueryChange = remember(viewModel) { { viewModel.onSearchQueryChange(it) } },
                    placeholder = AppBranding.searchPlaceholder,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        
        if (isSearchActive || searchQuery.isNotBlank()) {
            // The bar is open but nothing is typed, so a prompt is shown and no search state is
            // read.
            if (searchQuery.isBlank()) {
                // Prompt shown while the search bar is open but nothing is typed yet
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            Icons.Default.Search,
                            null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                        )
                        Text(
                            "Cari ${AppBranding.contentType}",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            "Ketik judul yang ingin kamu tonton untuk menemukan episode lengkap.",
                            color = Color.White.copy(alpha = 0.6f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            } else {
                // Idle is drawn like Loading because a non-blank query has been entered but no
                // result has arrived yet.
                when (val state = searchUiState) {
                    is SearchUiState.Idle, is SearchUiState.Loading -> {
                        ShimmerGrid()
                    }
                    is SearchUiState.Error -> {
                        // Retry resubmits the current query through onSearchQueryChange; it is
                        // keyed on searchQuery so the lambda never captures an older query.
                        ErrorState(message = state.message, onRetry = remember(viewModel, searchQuery) { { viewModel.onSearchQueryChange(searchQuery) } })
                    }
                    is SearchUiState.Success -> {
                        // An empty Success shows the no-match message with the query quoted,
                        // instead of an empty grid and sort bar.
                        if (state.results.isEmpty()) {
                            EmptyState(
                                title = "Tidak Ditemukan",
                                icon = Icons.Default.Search,
                                subtitle = "Tidak ada ${AppBranding.contentUnit.lowercase()} yang cocok dengan \"$searchQuery\"."
                            )
                        } else {
                            Column(modifier = Modifier.fillMaxSize()) {
                                // The sort bar appears only when there are results and uses
                                // searchSortOrder, which is separate from the feed's sortOrder.
                                AnimeSortBar(
                                    selectedOrder = searchSortOrder,
                                    onOrderSelected = remember(viewModel) { { viewModel.setSearchSortOrder(it) } }
                                )
                                AnimeGrid(
                                    animeList = state.results,
                                    onAnimeClick = onAnimeClick,
                                    progressMap = progressMap
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // Header feed: hero carousel, continue-watching strip, feed tabs and sort menu
            val feedHeader = @Composable {
                // The same header lambda goes to both ShimmerGrid and AnimeGrid, so the carousel,
                // tabs and sort menu stay visible while a feed loads; the Error and empty states
                // do not show it.
                FeedHeaderContent(
                    uiState = uiState,
                    completedUiState = completedUiState,
                    continueWatching = continueWatching,
                    activeFeedTab = activeFeedTab,
                    sortOrder = sortOrder,
                    viewModel = viewModel,
                    onAnimeClick = onAnimeClick,
                    onHistoryClick = onEpisodeProgressClick,
                )
            }

            // onRefresh calls refreshOngoing whichever tab is active, and the spinner follows the
            // single isRefreshing flow.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = remember(viewModel) { { viewModel.refreshOngoing() } },
                modifier = Modifier.fillMaxSize()
            ) {
                // The two feeds keep separate states, so switching tabs only changes which state
                // is read here. For example, with COMPLETED active, a Loading uiState has no
                // effect on what is drawn.
                val activeState = if (activeFeedTab == FeedTab.ONGOING) uiState else completedUiState
                // This when covers the three OngoingUiState cases, and the same handling applies
                // to both feeds.
                when (val state = activeState) {
                    is OngoingUiState.Loading -> ShimmerGrid(header = feedHeader)
                    is OngoingUiState.Error -> ErrorState(
                        message = state.message,
                        onRetry = remember(activeFeedTab, viewModel) { {
                            // The lambda is keyed on activeFeedTab, so after a tab switch it is
                            // rebuilt; a stale lambda would reload the feed that is no longer
                            // shown.
                            if (activeFeedTab == FeedTab.ONGOING) viewModel.loadOngoing(true)
                            else viewModel.loadCompleted(true)
                        } },
                    )
                    is OngoingUiState.Success -> {
                        if (state.list.isEmpty()) {
                            // The title depends on the tab, while the subtitle and the reload
                            // action are shared, and the reload targets the active feed the same
                            // way as the error retry.
                            EmptyState(
                                title = if (activeFeedTab == FeedTab.ONGOING) AppBranding.emptyOngoingTitle else AppBranding.emptyCompletedTitle,
                                subtitle = "Periksa koneksi internet Anda atau coba muat ulang.",
                                primaryActionLabel = "Muat Ulang",
                                onPrimaryAction = remember(activeFeedTab, viewModel) { {
                                    if (activeFeedTab == FeedTab.ONGOING) viewModel.loadOngoing(true)
                                    else viewModel.loadCompleted(true)
                                } },
                            )
                        } else {
                            // Each feed tracks its own paging flag, so a load-more running on the
                            // hidden tab does not show a spinner on the visible one.
                            val isActiveFeedLoadingMore = if (activeFeedTab == FeedTab.ONGOING) isOngoingLoadingMore
                                                            else isCompletedLoadingMore
                            // Keyed like the retry lambdas, so paging always requests the next
                            // page of the feed currently on screen.
                            val loadMoreFeed = remember(activeFeedTab, viewModel) { {
                                if (activeFeedTab == FeedTab.ONGOING) viewModel.loadMoreOngoing()
                                else viewModel.loadMoreCompleted()
                            } }

                            // AnimeGrid decides when to call onLoadMore; this screen only supplies
                            // the active feed's list, the shared header and the paging flag.
                            AnimeGrid(
                                animeList = state.list,
                                onAnimeClick = onAnimeClick,
                                progressMap = progressMap,
                                headerContent = feedHeader,
                                isLoadingMore = isActiveFeedLoadingMore,
                                onLoadMore = loadMoreFeed,
                            )
                        }
                    }
                }
            }
        }
    }
}
