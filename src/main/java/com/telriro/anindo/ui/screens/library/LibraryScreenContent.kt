/*
 * Renders the body of the library screen and switches between watch history, bookmarks and
 * downloads according to the selected tab. The class keeps no state of its own: every list, count
 * and flag comes in as a State or MutableState owned by the caller, and reading `.value` inside
 * Content makes Compose recompose when that holder changes. History flags and the selected-URL set
 * are passed down as MutableState, so the header row and each row write their changes straight
 * back into the caller's state. Bookmark category and sort changes go to the view model, and their
 * results come back through the same State holders. Content is an extension on BoxScope, so it can
 * only be called from inside a Box.
 */
package com.telriro.anindo.ui.screens.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.AnimeSortOrder
import com.telriro.anindo.core.model.AnimeWatchProgress
import com.telriro.anindo.ui.components.AnimeGrid
import com.telriro.anindo.ui.components.AnimeSortBar
import com.telriro.anindo.ui.components.EmptyState

/**
 * Bundles the screen's callbacks and state holders so Content can take no parameters. allBookmarks
 * and bookmarks are kept apart on purpose: allBookmarks decides whether the bookmark tab shows the
 * "collection is empty" state, and bookmarks is the list the grid actually shows for the chosen
 * category and sort. itemToDelete, the two dialog flags and the selection state are written here
 * or by child rows but read elsewhere by the caller.
 */
internal class LibraryScreenContent(
    private val onExploreClick: () -> Unit,
    private val onSupportClick: () -> Unit,
    private val onSupporterWallClick: () -> Unit,
    private val isHistorySelectionMode: MutableState<Boolean>,
    private val selectedHistoryUrls: MutableState<Set<String>>,
    private val history: State<List<EpisodeProgressEntity>>,
    private val onHistoryClick: (EpisodeProgressEntity) -> Unit,
    private val selectedTab: State<LibraryTab>,
    private val allBookmarks: State<List<Anime>>,
    private val viewModel: LibraryViewModel,
    private val onAnimeClick: (Anime) -> Unit,
    private val bookmarkCategoryCounts: State<Map<BookmarkCategory, Int>>,
    private val selectedBookmarkCategory: State<BookmarkCategory>,
    private val bookmarkSortOrder: State<AnimeSortOrder>,
    private val bookmarks: State<List<Anime>>,
    private val progressMap: State<Map<String, AnimeWatchProgress>>,
    private val showDeleteSelectedHistoryDialog: MutableState<Boolean>,
    private val showClearAllHistoryDialog: MutableState<Boolean>,
    private val itemToDelete: MutableState<EpisodeProgressEntity?>,
    private val downloads: State<List<DownloadEntity>>,
    private val onPlayEpisode: (String, String) -> Unit,
) {
    @Composable
    fun BoxScope.Content() {
        when (selectedTab.value) {
            LibraryTab.HISTORY -> {
                // An empty history hides the supporter banner and the action bar as well, because
                // both are only items inside the list below.
                if (history.value.isEmpty()) {
                    EmptyState(
                        title = "Belum ada riwayat tontonan",
                        icon = Icons.Default.History,
                        subtitle = "${AppBranding.contentUnit} yang telah Anda tonton akan otomatis tercatat di sini.",
                        primaryActionLabel = "Mulai Nonton",
                        onPrimaryAction = onExploreClick
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Fixed string keys keep the banner and the header in place across
                        // recompositions. Keys must be unique across the whole LazyColumn, so no
                        // episodeUrl may ever equal these two strings.
                        item(key = "trakteer_supporter_banner") {
                            TrakteerSupporterBanner(
                                onSupportClick = onSupportClick,
                                onSupporterWallClick = onSupporterWallClick
                            )
                        }
                        item(key = "history_action_bar") {
                            // Receives the MutableState holders themselves, not their values, so
                            // it can switch selection mode, clear or read the selected URLs and
                            // raise either delete dialog in the caller's state.
                            HistoryHeaderRow(
                                isHistorySelectionMode = isHistorySelectionMode,
                                selectedHistoryUrls = selectedHistoryUrls,
                                history = history,
                                showDeleteSelectedHistoryDialog = showDeleteSelectedHistoryDialog,
                                showClearAllHistoryDialog = showClearAllHistoryDialog
                            )
                        }
                        // Rows are keyed by episodeUrl, the same value the selection set holds.
                        // Two history entries with the same URL would give a duplicate key, which
                        // LazyColumn rejects at runtime. A long press only stores the entry in
                        // itemToDelete and leaves it to the caller to act on.
                        items(history.value, key = { it.episodeUrl }) { item ->
                            HistoryItem(
                                item = item,
                                isHistorySelectionMode = isHistorySelectionMode,
                                selectedHistoryUrls = selectedHistoryUrls,
                                onHistoryClick = onHistoryClick,
                                onLongClick = { itemToDelete.value = it }
                            )
                        }
                    }
                }
            }

            LibraryTab.BOOKMARKS -> {
                // Checks the unfiltered collection, so a user who has bookmarks but none in the
                // current category still sees the chips and the "show all" fallback below instead
                // of this screen.
                if (allBookmarks.value.isEmpty()) {
                    EmptyState(
                        title = "Koleksi bookmark masih kosong",
                        icon = Icons.Default.BookmarkBorder,
                        subtitle = "Simpan ${AppBranding.contentUnit.lowercase()} favorit Anda agar mudah ditemukan dan ditonton kembali.",
                        primaryActionLabel = "Jelajahi ${AppBranding.contentUnit} Sekarang",
                        onPrimaryAction = onExploreClick
                    )
                } else {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // Horizontal scroll lets the row of chips grow past the screen width as
                        // categories are added.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // One chip per category in declaration order. A category missing from
                            // the count map counts as 0, and the count is only appended when
                            // positive: a count of 3 gives "label (3)", while 0 gives the bare
                            // label.
                            BookmarkCategory.entries.forEach { category ->
                                val count = bookmarkCategoryCounts.value[category] ?: 0
                                // The chip holds no selection of its own. Its selected look
                                // changes only after the view model updates
                                // selectedBookmarkCategory and that value flows back in.
                                FilterChip(
                                    selected = selectedBookmarkCategory.value == category,
                                    onClick = { viewModel.selectBookmarkCategory(category) },
                                    label = {
                                        val label = if (count > 0) "${category.label} ($count)" else category.label
                                        Text(text = label, style = MaterialTheme.typography.labelMedium)
                                    }
                                )
                            }
                        }

                        // Shows the order held in bookmarkSortOrder, and passes the user's pick to
                        // the view model by method reference. The grid changes only when the
                        // updated bookmarks list comes back.
                        AnimeSortBar(
                            selectedOrder = bookmarkSortOrder.value,
                            onOrderSelected = viewModel::setBookmarkSortOrder
                        )

                        // Reached when the collection is not empty but the current category yields
                        // nothing. The message names the selected category, and the button calls
                        // selectBookmarkCategory with ALL to return to the full list.
                        if (bookmarks.value.isEmpty()) {
                            Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("Tidak ada ${AppBranding.contentUnit.lowercase()} pada kategori \"${selectedBookmarkCategory.value.label}\"", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                                    Spacer(Modifier.height(8.dp))
                                    TextButton(onClick = { viewModel.selectBookmarkCategory(BookmarkCategory.ALL) }) {
                                        Text("Tampilkan Semua")
                                    }
                                }
                            }
                        } else {
                            // progressMap is passed whole, keyed by String. The grid does its own
                            // per-title lookup.
                            AnimeGrid(
                                animeList = bookmarks.value,
                                onAnimeClick = onAnimeClick,
                                progressMap = progressMap.value
                            )
                        }
                    }
                }
            }

            LibraryTab.DOWNLOADS -> {
                // The info card sits outside the empty check, so it appears whether or not there
                // are any downloads.
                Column(
                    modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.Start
            ) {
                // Informative Header Note (Offline Mode / Storage policy)
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                    ),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // Icon and text share one row, so the long notice wraps beside the icon
                    // instead of below it.
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = "Info Unduhan",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(24.dp)
                        )
                        // Uses a fixed 16.sp line height with the small label style to keep the
                        // multi-line notice compact.
                        Text(
                            text = "Unduhan bersifat eksklusif di perangkat ini dan tidak akan disinkronkan ke perangkat lain. File tersimpan secara aman di partisi sistem privat agar tidak bisa diakses oleh pemutar media luar atau file explorer.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                            lineHeight = 16.sp,
                            textAlign = TextAlign.Start
                        )
                    }
                }

                    // The empty state is placed below the card inside the same Column rather than
                    // filling the tab, so the notice stays visible above it.
                    if (downloads.value.isEmpty()) {
                        EmptyState(
                            title = "Belum ada ${AppBranding.contentUnit.lowercase()} yang diunduh",
                            icon = Icons.Default.FileDownload,
                            subtitle = "Klik ikon unduh pada ${AppBranding.contentUnit.lowercase()} untuk menonton secara offline tanpa kuota.",
                            primaryActionLabel = "Cari ${AppBranding.contentUnit} untuk Diunduh",
                            onPrimaryAction = onExploreClick
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Rows are keyed by the download id, so ids must be unique within the
                            // list. Each row gets the view model directly, along with
                            // onPlayEpisode and its two String arguments, so its actions run
                            // without going through this class.
                            items(downloads.value, key = { it.id }) { download ->
                                DownloadItem(
                                    download = download,
                                    onPlayEpisode = onPlayEpisode,
                                    viewModel = viewModel
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
