package com.telriro.anindo.ui.screens.details

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.telriro.anindo.core.model.Anime

/** The page's bar: back, the anime's title, and the bookmark toggle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DetailsTopBar(anime: Anime, onBackClick: () -> Unit, viewModel: DetailsViewModel, isBookmarked: Boolean) {
    val bookmarked = rememberUpdatedState(isBookmarked)
    TopAppBar(
        title = { Text(anime.cleanTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
        },
        actions = {
            IconButton(
                onClick = { viewModel.toggleBookmark(anime) },
                modifier = Modifier.semantics { contentDescription = if (isBookmarked) "Tersimpan" else "Simpan" },
            ) { BookmarkIconContent(bookmarked) }
        },
    )
}
