/*
 * Builds the top of the feed screen: a hero carousel, a continue-watching row, and a bar with the
 * feed-tab chips and a sort chip that opens a menu. All displayed state comes in as parameters.
 * Taps go straight to OngoingViewModel through removeHistoryItem, setFeedTab and setSortOrder, so
 * the highlighted tab and sort label change only when the caller passes new values back down. The
 * only state held here is whether the sort menu is open. FeedHeaderContent owns that flag and
 * passes it, with a setter callback, to SortMenuContent.
 */
package com.telriro.anindo.ui.screens.ongoing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.AnimeSortOrder
import com.telriro.anindo.ui.components.ContinueWatchingRow
import com.telriro.anindo.ui.components.HeroCarousel
import com.telriro.anindo.ui.theme.borderSubtle
import com.telriro.anindo.ui.theme.surfaceElevated

@Composable
internal fun FeedHeaderContent(
    uiState: OngoingUiState,
    completedUiState: OngoingUiState,
    continueWatching: List<EpisodeProgressEntity>,
    activeFeedTab: FeedTab,
    sortOrder: AnimeSortOrder,
    viewModel: OngoingViewModel,
    onAnimeClick: (Anime) -> Unit,
    onHistoryClick: (EpisodeProgressEntity) -> Unit,
) {
    Column {
        // Hero carousel uses the ongoing list, falling back to the completed list
        val successState = uiState as? OngoingUiState.Success
        // The ongoing list wins whenever it is Success, even if that list is empty. For example,
        // if ongoing is not Success but completed is Success with 5 items, the carousel shows
        // those 5. If neither is Success, the list is empty.
        val heroAnimeList = (successState?.list
            ?: (completedUiState as? OngoingUiState.Success)?.list
            ?: emptyList<Anime>())
        // With an empty list the carousel is left out entirely, while the continue-watching row
        // below is composed either way.
        if (heroAnimeList.isNotEmpty()) {
            HeroCarousel(
                items = heroAnimeList,
                onAnimeClick = onAnimeClick,
            )
        }

        ContinueWatchingRow(
            items = continueWatching,
            onItemClick = onHistoryClick,
            onRemove = { viewModel.removeHistoryItem(it.episodeUrl) },
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = surfaceElevated,
                border = BorderStroke(1.dp, borderSubtle),
            ) {
                FeedTabContent(activeFeedTab = activeFeedTab, viewModel = viewModel)
            }

            // remember keeps the open flag across recompositions of this header. It starts closed
            // again whenever the header leaves and re-enters composition.
            var showSortMenu by remember { mutableStateOf(false) }
            // The Box lets the DropdownMenu anchor to the sort chip rather than to the whole row.
            Box(contentAlignment = Alignment.TopStart) {
                Surface(
                    modifier = Modifier.clickable { showSortMenu = true },
                    shape = RoundedCornerShape(20.dp),
                    color = surfaceElevated,
                    border = BorderStroke(1.dp, borderSubtle),
                ) {
                    SortOrderLabel(sortOrder = sortOrder)
                }
                DropdownMenu(
                    expanded = showSortMenu,
                    onDismissRequest = { showSortMenu = false },
                    modifier = Modifier.background(surfaceElevated),
                ) { SortMenuContent(viewModel = viewModel, sortOrder = sortOrder, showSortMenu = showSortMenu, onSortMenuChange = { showSortMenu = it }) }
            }
        }
    }
}

/** The two feed tabs as chips; picking one shows its feed. */
@Composable
private fun FeedTabContent(activeFeedTab: FeedTab, viewModel: OngoingViewModel) {
    Row(modifier = Modifier.padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The list order fixes the chip order, with the ongoing tab first. Both labels come from
        // AppBranding.
        listOf(FeedTab.ONGOING to AppBranding.feedOngoingLabel, FeedTab.COMPLETED to AppBranding.feedCompletedLabel).forEach { (tab, label) ->
            val selected = tab == activeFeedTab
            Text(
                label,
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .clickable { viewModel.setFeedTab(tab) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** The chip that opens the sort menu, naming the current order. */
@Composable
private fun SortOrderLabel(sortOrder: AnimeSortOrder) {
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Urutkan", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        // The chip shows the label of the order passed in, so it changes only when the caller
        // supplies a new sortOrder.
        Text(sortOrder.label, modifier = Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** One item per sort order; picking one sorts both feeds and closes the menu. */
@Composable
private fun SortMenuContent(viewModel: OngoingViewModel, sortOrder: AnimeSortOrder, showSortMenu: Boolean, onSortMenuChange: (Boolean) -> Unit) {
    // Items follow the enum's declaration order.
    AnimeSortOrder.entries.forEach { order ->
        DropdownMenuItem(
            text = { Text(order.label) },
            onClick = {
                viewModel.setSortOrder(order)
                onSortMenuChange(!showSortMenu)
            },
            leadingIcon = { if (order == sortOrder) Icon(Icons.Filled.Check, null) },
        )
    }
}
