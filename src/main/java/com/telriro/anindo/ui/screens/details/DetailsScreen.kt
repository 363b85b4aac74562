/*
 * Renders the details page for one title: a header, a resume button, an optional synopsis, a
 * reorderable and chunkable episode list, and a support footer. The screen collects four flows
 * from DetailsViewModel and starts loading in a LaunchedEffect keyed on the navigation arguments.
 * It then draws whichever of the loading, error or success states is current. The isResolving and
 * castTargetData holders are passed to the resume button and to every episode row, and this screen
 * reads them to show a spinner overlay and a cast dialog. formatTimeMs turns a saved playback
 * position into clock text for the resume label.
 */
package com.telriro.anindo.ui.screens.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.ui.components.CastDeviceDialog
import com.telriro.anindo.ui.components.ErrorState
import com.telriro.anindo.ui.components.ShimmerGrid
import java.util.Locale
import kotlinx.coroutines.Dispatchers

@Composable
fun DetailsScreen(
    animeUrl: String,
    animeId: String = "",
    title: String = AppBranding.detailsTitle,
    posterUrl: String = "",
    providerName: String = "otakudesu",
    onBackClick: () -> Unit,
    onPlayEpisode: (url: String, title: String, episodeUrl: String, referer: String) -> Unit,
    onSupportClick: () -> Unit = {},
    viewModel: DetailsViewModel = viewModel()
) {
    // Each collected flow recomposes the screen on every emission. animeState may be null until
    // the ViewModel publishes an anime.
    val uiState by viewModel.uiState.collectAsState()
    val isBookmarked by viewModel.isBookmarked.collectAsState()
    val progressMap by viewModel.progressMap.collectAsState()
    val animeState by viewModel.animeState.collectAsState()
    // Playing an episode navigates and casting opens a dialog, so the work comes back to the main
    // thread after the stream resolves.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val context = LocalContext.current

    // Shared with ResumeButton and each EpisodeItem; while it is true, the overlay near the end of
    // the Box covers the whole screen with a spinner.
    val isResolving = remember { mutableStateOf(false) }
    // A non-null value opens CastDeviceDialog, and dismissing the dialog resets it to null.
    val castTargetData = remember { mutableStateOf<CastEpisodeData?>(null) }

    // Filter and ordering state
    val isReverseOrder = remember { mutableStateOf(false) }
    // 0 shows the full list, positive numbers select a chunk of 25
    val selectedChunkIndex = remember { mutableIntStateOf(0) }

    // The id falls back to the URL's hash when animeId is blank, so the same URL always gives the
    // same id. providerName is not a remember key, so a changed provider alone keeps the old
    // provider here.
    val fallbackAnime = remember(animeId, animeUrl, title, posterUrl) {
        Anime(
            title = title,
            url = animeUrl,
            posterUrl = posterUrl,
            provider = providerName,
            id = animeId.ifBlank { animeUrl.hashCode().toString() }
        )
    }

    // Runs again only when the URL, provider or id changes. setAnimeInfo is called before
    // loadEpisodes, so the ViewModel holds the fallback anime before episodes start loading.
    LaunchedEffect(animeUrl, providerName, animeId) {
        viewModel.setAnimeInfo(fallbackAnime)
        viewModel.loadEpisodes(animeUrl, providerName, fallbackAnime.computedId)
    }

    // Until animeState is published, the top bar, header and rows use the anime built from the
    // navigation arguments.
    val currentAnime = animeState ?: fallbackAnime

    Scaffold(
        topBar = { DetailsTopBar(currentAnime, onBackClick, viewModel, isBookmarked) }
    ) { paddingValues ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)) {
            when (val state = uiState) {
                is DetailsUiState.Loading -> ShimmerGrid()
                is DetailsUiState.Error -> {
                    // Retry repeats the loadEpisodes call with the same arguments but does not
                    // call setAnimeInfo again.
                    ErrorState(
                        message = state.message,
                        onRetry = { viewModel.loadEpisodes(animeUrl, providerName, fallbackAnime.computedId) }
                    )
                }
                is DetailsUiState.Success -> {
                    val episodes = state.episodes

                    // Smart resume logic
                    val resumeInfo = remember(episodes, progressMap) {
                        val inProgress = episodes.firstOrNull { ep ->
                            val p = progressMap[ep.url]
                            p != null && !p.isCompleted && p.playbackPositionMs > 0
                        }
                        if (inProgress != null) {
                            val idx = episodes.indexOf(inProgress)
                            // The non-null assertion holds because inProgress was only matched
                            // when its progress entry exists.
                            val positionStr = formatTimeMs(progressMap[inProgress.url]!!.playbackPositionMs)
                            Triple(inProgress, idx, "Lanjutkan ${inProgress.title} ($positionStr)")
                        } else {
                            val nextUnwatched = episodes.firstOrNull { ep -> val p = progressMap[ep.url]; !(p != null && p.isCompleted) }
                            if (nextUnwatched != null) {
                                val idx = episodes.indexOf(nextUnwatched)
                                // The film wording applies only to the "movindo" flavor with at
                                // most one episode, and only when the target is at index 0.
                                val isMovie = AppBranding.flavor == "movindo" && episodes.size <= 1
                                val buttonTitle = when {
                                    idx == 0 -> if (isMovie) "Putar Film" else "Putar Episode 1"
                                    else -> "Lanjutkan ${nextUnwatched.title}"
                                }
                                Triple(nextUnwatched, idx, buttonTitle)
                            } else {
                                val isMovie = AppBranding.flavor == "movindo" && episodes.size <= 1
                                val buttonTitle = if (isMovie) "Tonton Ulang Film" else "Tonton Ulang Episode 1"
                                // With an empty list the episode is null, and the check before
                                // ResumeButton hides the button.
                                Triple(episodes.firstOrNull(), 0, buttonTitle)
                            }
                        }
                    }

                    // Dynamic reordering and chunking
                    val visibleEpisodes = remember(episodes, isReverseOrder.value, selectedChunkIndex.intValue) {
                        val chunks = episodes.chunked(25)
                        val baseList = if (selectedChunkIndex.intValue == 0 || chunks.isEmpty()) {
                            episodes
                        } else {
                            val chunkIdx = selectedChunkIndex.intValue - 1
                            if (chunkIdx in chunks.indices) chunks[chunkIdx] else episodes
                        }
                        if (isReverseOrder.value) baseList.reversed() else baseList
                    }

                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        item {
                            // The header receives posterUrl from the navigation arguments, not
                            // from currentAnime.
                            DetailsHeader(currentAnime, posterUrl)
                        }

                        if (episodes.isNotEmpty() && resumeInfo.first != null) {
                            item {
                                ResumeButton(
                                    scope = scope,
                                    model = viewModel,
                                    resumeEp = resumeInfo.first!!,
                                    providerName = providerName,
                                    currentAnime = currentAnime,
                                    state = state,
                                    resumeIndex = resumeInfo.second,
                                    onPlayEpisode = onPlayEpisode,
                                    context = context,
                                    isResolving = isResolving,
                                    buttonText = resumeInfo.third,
                                    isBookmarked = isBookmarked,
                                    castTargetData = castTargetData
                                )
                            }
                        }

                        // The synopsis row appears only when cleanSynopsis is non-null and not
                        // blank.
                        currentAnime.cleanSynopsis?.takeIf { it.isNotBlank() }?.let { desc ->
                            item {
                                Synopsis(desc)
                            }
                        }

                        item {
                            // EpisodeListHeaderItem returns a lambda that is invoked with this
                            // item scope. It receives the order and chunk state holders, so its
                            // controls drive visibleEpisodes.
                            EpisodeListHeaderItem(
                                state = state,
                                isReverseOrder = isReverseOrder,
                                selectedChunkIndex = selectedChunkIndex
                            )(this)
                        }

                        // LazyColumn needs unique keys, so episode URLs must be distinct within
                        // the visible list. Rows are indexed into visibleEpisodes, not into the
                        // full episode list.
                        items(visibleEpisodes.size, key = { visibleEpisodes[it].url }) { index ->
                            EpisodeItem(
                                episode = visibleEpisodes[index],
                                state = state,
                                scope = scope,
                                model = viewModel,
                                providerName = providerName,
                                currentAnime = currentAnime,
                                onPlayEpisode = onPlayEpisode,
                                context = context,
                                progressMap = progressMap,
                                isResolving = isResolving,
                                castTargetData = castTargetData
                            )
                        }

                        item {
                            SupportFooter(onSupportClick = onSupportClick)
                        }
                    }
                }
            }

            // The overlay is declared after the content inside the same Box, so it is drawn on top
            // of it.
            if (isResolving.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }

        // The dialog always starts casting at position 0, whatever progress has been saved for the
        // episode.
        castTargetData.value?.let { data ->
            CastDeviceDialog(
                mediaTitle = data.title,
                mediaUrl = data.streamUrl,
                posterUrl = data.posterUrl,
                startPositionMs = 0,
                referer = data.referer,
                onDismiss = { castTargetData.value = null }
            )
        }
    }
}

/**
 * Milliseconds are truncated to whole seconds and negatives clamp to 0. Hours appear only from one
 * hour up: 3723000 gives "1:02:03", and 90500 gives "01:30". Locale.US keeps the digits ASCII.
 */
internal fun formatTimeMs(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
    } else {
        "%02d:%02d".format(Locale.US, minutes, seconds)
    }
}
