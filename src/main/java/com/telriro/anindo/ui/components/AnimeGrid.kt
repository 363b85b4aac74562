/*
 * Shows a list of anime as a lazy vertical grid of cards. It can add a full-width header above the
 * cards, a full-width spinner below them while more items load, and a floating button that scrolls
 * back to the top. The column count is read from a settings flow. Each card's watch progress is
 * looked up in progressMap. A snapshotFlow on the grid layout asks the caller for more items near
 * the end, and the caller reports an ongoing fetch through isLoadingMore.
 */
package com.telriro.anindo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.AnimeWatchProgress
import kotlinx.coroutines.launch

@Composable
fun AnimeGrid(
    animeList: List<Anime>,
    onAnimeClick: (Anime) -> Unit,
    modifier: Modifier = Modifier,
    progressMap: Map<String, AnimeWatchProgress> = emptyMap(),
    contentPadding: PaddingValues = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 80.dp),
    headerContent: (@Composable () -> Unit)? = null,
    isLoadingMore: Boolean = false,
    onLoadMore: (() -> Unit)? = null
) {
    // Collected as state, so changing the setting recomposes the grid; a value of zero or less
    // switches to adaptive columns at least 130dp wide.
    val columns by AnindoApp.instance.settingsManager.gridColumns.collectAsState()

    val gridState = rememberLazyGridState()
    val coroutineScope = rememberCoroutineScope()

    // Keyed on isLoadingMore so the effect restarts when a load finishes; snapshotFlow only emits
    // when its value changes, so the restart lets a condition that is still true request the next
    // page.
    LaunchedEffect(gridState, isLoadingMore) {
        snapshotFlow {
            val layoutInfo = gridState.layoutInfo
            val totalItemsNumber = layoutInfo.totalItemsCount
            val lastVisibleItemIndex = (layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0)
            // totalItemsCount includes the header and spinner items. Example: 40 items with last
            // visible index 36 gives 36 >= 36, so it loads. The > 0 check matters because an empty
            // grid yields 0 >= -4.
            lastVisibleItemIndex >= (totalItemsNumber - 4) && totalItemsNumber > 0
        }.collect { shouldLoadMore ->
            if (shouldLoadMore && !isLoadingMore) {
                onLoadMore?.invoke()
            }
        }
    }

    val showScrollToTop by remember {
        // derivedStateOf makes readers recompose only when this boolean flips, not on every index
        // change while scrolling; index 6 shows the button, index 5 hides it.
        derivedStateOf { gridState.firstVisibleItemIndex > 5 }
    }

    Box(modifier = modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = if (columns > 0) GridCells.Fixed(columns) else GridCells.Adaptive(130.dp),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The header takes index 0 and spans every column, shifting each card index by one.
            if (headerContent != null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    headerContent()
                }
            }

            // Lazy grid keys must be unique, so two anime with the same computedId in one list
            // will throw. The progress lookup tries computedId, then url, then the lowercased
            // trimmed cleanTitle, and the first hit wins.
            items(
                animeList,
                key = { it.computedId }
            ) { anime ->
                val progress = progressMap[anime.computedId]
                    ?: progressMap[anime.url]
                    ?: progressMap[anime.cleanTitle.lowercase().trim()]
                
                // A map entry with no watched fraction (sum zero or less) gives the card null, the
                // same as a missing entry.
                AnimeCard(
                    anime = anime,
                    onClick = { onAnimeClick(anime) },
                    progress = if (progress != null && progress.watchedFractionSum > 0f) progress.calculateProgress(anime.resolvedTotalEpisodes) else null
                )
            }
            
            // The spinner is the last item, so it also counts toward the near-end check.
            if (isLoadingMore) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }

        AnimatedVisibility(
            visible = showScrollToTop,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 96.dp),
            enter = fadeIn(animationSpec = tween(200)) + scaleIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(200)) + scaleOut(animationSpec = tween(200))
        ) {
            FloatingActionButton(
                onClick = { coroutineScope.launch { gridState.animateScrollToItem(0) } },
                modifier = Modifier.size(46.dp),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = Color.Black,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 6.dp)
            ) {
                Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Scroll to top", modifier = Modifier.size(24.dp))
            }
        }
    }
}
