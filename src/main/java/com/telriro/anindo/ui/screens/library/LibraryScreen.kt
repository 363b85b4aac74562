package com.telriro.anindo.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime

/** The library's tabs, in the order the tab row shows them. */
enum class LibraryTab(val label: String) {
    HISTORY("Riwayat"),
    BOOKMARKS("Bookmark"),
    DOWNLOADS("Unduhan"),
}

/** Bookmark filter chips; how far each bookmark is watched decides its category. */
enum class BookmarkCategory(val label: String) {
    ALL("Semua"),
    WATCHING("Sedang Ditonton"),
    PLAN_TO_WATCH("Rencana Ditonton"),
    COMPLETED("Selesai"),
}

/**
 * The library: bookmarks, watch history and downloads under one tab row, opened on [tab]. The top
 * bar's menu icon opens the drawer; the empty states' buttons lead to the home feed.
 * [onEpisodeClick] plays a downloaded file as (localFilePath, episodeTitle).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    tab: LibraryTab,
    onAnimeClick: (Anime) -> Unit,
    onEpisodeClick: (String, String) -> Unit,
    onHistoryClick: (EpisodeProgressEntity) -> Unit,
    openDrawer: () -> Unit,
    openOngoing: () -> Unit,
    showSupport: () -> Unit = {},
    openSupporterWall: () -> Unit = {},
    viewModel: LibraryViewModel = viewModel(),
) {
    LaunchedEffect(tab) { viewModel.selectTab(tab) }
    val selectedTab = viewModel.selectedTab.collectAsState()
    val history = viewModel.history.collectAsState()
    val isRefreshing = viewModel.isRefreshing.collectAsState()
    val isHistorySelectionMode = remember { mutableStateOf(false) }
    val selectedHistoryUrls = remember { mutableStateOf(emptySet<String>()) }
    val showDeleteSelectedHistoryDialog = remember { mutableStateOf(false) }
    val showClearAllHistoryDialog = remember { mutableStateOf(false) }
    val itemToDelete = remember { mutableStateOf<EpisodeProgressEntity?>(null) }
    val content = LibraryScreenContent(
        onExploreClick = openOngoing,
        onSupportClick = showSupport,
        onSupporterWallClick = openSupporterWall,
        isHistorySelectionMode = isHistorySelectionMode,
        selectedHistoryUrls = selectedHistoryUrls,
        history = history,
        onHistoryClick = onHistoryClick,
        selectedTab = selectedTab,
        allBookmarks = viewModel.bookmarks.collectAsState(),
        viewModel = viewModel,
        onAnimeClick = onAnimeClick,
        bookmarkCategoryCounts = viewModel.bookmarkCategoryCounts.collectAsState(),
        selectedBookmarkCategory = viewModel.selectedBookmarkCategory.collectAsState(),
        bookmarkSortOrder = viewModel.bookmarkSortOrder.collectAsState(),
        bookmarks = viewModel.filteredBookmarks.collectAsState(),
        progressMap = viewModel.progressMap.collectAsState(),
        showDeleteSelectedHistoryDialog = showDeleteSelectedHistoryDialog,
        showClearAllHistoryDialog = showClearAllHistoryDialog,
        itemToDelete = itemToDelete,
        downloads = viewModel.downloads.collectAsState(),
        onPlayEpisode = onEpisodeClick,
    )

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.padding(start = 8.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = openDrawer) { Icon(Icons.Default.Menu, "Menu Utama") }
            Text("Koleksi", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        }
        TabRow(selectedTabIndex = selectedTab.value.ordinal) {
            LibraryTab.entries.forEach { entry ->
                Tab(selected = selectedTab.value == entry, onClick = { viewModel.selectTab(entry) }, text = { Text(entry.label) })
            }
        }
        // Pulling down runs the view model's history cleanup again.
        PullToRefreshBox(isRefreshing = isRefreshing.value, onRefresh = viewModel::refresh) {
            with(content) { Content() }
        }
    }

    if (showDeleteSelectedHistoryDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteSelectedHistoryDialog.value = false },
            title = { Text("Hapus riwayat terpilih?") },
            text = { Text("${selectedHistoryUrls.value.size} episode akan dihapus dari riwayat tontonan.") },
            confirmButton = {
                DeleteSelectedHistoryButton(viewModel, selectedHistoryUrls, isHistorySelectionMode, showDeleteSelectedHistoryDialog).Content()
            },
            dismissButton = { TextButton(onClick = { showDeleteSelectedHistoryDialog.value = false }) { Text("Batal") } },
        )
    }
    if (showClearAllHistoryDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearAllHistoryDialog.value = false },
            title = { Text("Hapus semua riwayat?") },
            text = { Text("Seluruh riwayat tontonan akan dihapus.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.clearHistory()
                    showClearAllHistoryDialog.value = false
                }) { Text("Hapus Semua") }
            },
            dismissButton = { TextButton(onClick = { showClearAllHistoryDialog.value = false }) { Text("Batal") } },
        )
    }
    // A long press on a history row sets itemToDelete; the dialog asks before removing that one row.
    itemToDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { itemToDelete.value = null },
            title = { Text("Hapus dari riwayat?") },
            text = { Text("${target.cleanAnimeTitle} - ${target.episodeTitle}") },
            confirmButton = { DeleteHistoryItemButton(viewModel, target, itemToDelete) },
            dismissButton = { TextButton(onClick = { itemToDelete.value = null }) { Text("Batal") } },
        )
    }
}

/** The history tab's first row: a support call with the donation and supporter wall buttons. */
@Composable
internal fun TrakteerSupporterBanner(onSupportClick: () -> Unit, onSupporterWallClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.4f)),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(AppBranding.adFreeNotice, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onSupportClick) { Text("Dukung Sekarang") }
                TextButton(onClick = onSupporterWallClick) { Text("Lihat Supporter Wall") }
            }
        }
    }
}
