package com.telriro.anindo.ui.screens.player

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.cast.CastManager
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.network.NetworkClient
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.player.PlayerCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/** The SharedPreferences file of the player's own choices (the remembered quality). */
private const val PLAYER_PREFS = "player_prefs"

/**
 * ExoPlayer over NetworkClient's client (so the host override and the HLS manifest sanitizer
 * apply) sending the current stream's Referer, behind the player cache; a local file is read
 * directly.
 */
internal fun buildExoPlayer(context: Context, currentReferer: State<String>): ExoPlayer {
    val http = DataSource.Factory {
        OkHttpDataSource.Factory(NetworkClient.client)
            .setDefaultRequestProperties(currentReferer.value.takeIf { it.isNotBlank() }?.let { mapOf("Referer" to it) } ?: emptyMap())
            .createDataSource()
    }
    val cached = CacheDataSource.Factory()
        .setCache(PlayerCacheManager.getCache(context))
        .setUpstreamDataSourceFactory(http)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, cached)))
        .build()
}

/**
 * The player route. It shows the anime's page (info, chips, synopsis, genres, episodes) under the
 * video, and plays episodeUrl at once when given (from an episode, a history item or a download;
 * an anime tap gives none and waits for an episode to be chosen). The episodes are PlaybackQueue's,
 * set by the caller and filled from the anime's details. animeUrl, or contextUrl when given, is
 * the page the details load from.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    episodeUrl: String,
    episodeTitle: String,
    animeId: String,
    animeTitle: String,
    posterUrl: String,
    animeUrl: String,
    providerNameHint: String,
    contextUrl: String,
    onBackClick: () -> Unit,
    autoPlay: Boolean = true,
    playerViewModel: PlayerViewModel = viewModel()
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // ExoPlayer is only touched on the main thread, so the screen's work comes back there after IO.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val settings = AnindoApp.getInstance().settingsManager
    val isAutoNextEpisode by settings.isAutoNextEpisode.collectAsState()
    val isAutoPipEnabled by settings.isAutoPipEnabled.collectAsState()
    val skipOpSeconds by settings.skipOpSeconds.collectAsState()
    val seekStepMs = settings.seekIntervalSeconds.collectAsState().value * 1000L
    val sharedPrefs = remember { context.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE) }
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    val hasStartedPlayback = remember { mutableStateOf(false) }
    val isSwitchingEpisode = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val isSwitchingCandidate = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val skipIntroDismissed = remember { mutableStateOf(false) }
    val skipOutroDismissed = remember { mutableStateOf(false) }
    val autoNextDismissed = remember { mutableStateOf(false) }
    val showPlaylistSheet = remember { mutableStateOf(false) }
    val showQualitySheet = remember { mutableStateOf(false) }
    val showTrackDialog = remember { mutableStateOf(false) }
    val showCastDialog = remember { mutableStateOf(false) }
    val rememberServerConfig = remember { mutableStateOf(sharedPrefs.getBoolean(REMEMBER_SERVER_KEY, false)) }
    val isControlsVisible = remember { mutableStateOf(true) }
    val isSynopsisExpanded = remember { mutableStateOf(false) }
    val currentEpUrl = remember { mutableStateOf("") }
    val currentEpTitle = remember { mutableStateOf(episodeTitle) }
    val currentStreamUrl = remember { mutableStateOf("") }
    val currentReferer = remember { mutableStateOf("") }
    val dynamicSkipInterval = remember { mutableStateOf<MediaSkipInterval?>(null) }
    val selectedCandidateServer = remember { mutableStateOf<String?>(null) }
    val selectedCandidateQuality = remember { mutableStateOf<String?>(null) }
    val preferredTargetQuality = remember {
        mutableStateOf(sharedPrefs.getString("preferred_quality", null)?.takeIf { rememberServerConfig.value } ?: settings.defaultQuality.value)
    }
    val switchingStatusText = remember { mutableStateOf("") }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val failedServersInSession = remember { mutableSetOf<String>() }
    val duration = remember { mutableLongStateOf(0L) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    val lastInteractionTime = remember { mutableLongStateOf(0L) }
    val countdownRemaining = remember { mutableIntStateOf(-1) }
    val autoRecoveryAttempts = remember { mutableIntStateOf(0) }
    val formatRecoveryAttempts = remember { mutableIntStateOf(0) }
    val resizeModeIndex = remember { mutableIntStateOf(0) }
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    val availableTracks = remember { mutableStateOf<Tracks?>(null) }

    val episodeProgressMap = playerViewModel.episodeProgressMap.collectAsState()
    val streamCandidates = playerViewModel.streamCandidates.collectAsState()
    val isLoadingCandidates = playerViewModel.isLoadingCandidates.collectAsState()
    val animeDetails by playerViewModel.animeDetails.collectAsState()
    val isBookmarked = playerViewModel.isBookmarked.collectAsState()
    val isCastConnected = CastManager.isConnected.collectAsState()
    val queueEpisodes = PlaybackQueue.episodes.collectAsState()
    val queueIndex = PlaybackQueue.currentIndex.collectAsState()

    val providerName = providerNameHint.ifBlank { PlaybackQueue.provider }
    val effectiveAnimeId = animeId.ifBlank { PlaybackQueue.animeId }
    val effectiveAnimeTitle = animeTitle.ifBlank { animeDetails?.cleanTitle ?: PlaybackQueue.animeTitle }.ifBlank { episodeTitle }
    val effectivePosterUrl = posterUrl.ifBlank { PlaybackQueue.posterUrl }
    val detailsUrl = contextUrl.ifBlank { animeUrl }
    val activeAnime = animeDetails ?: Anime(title = effectiveAnimeTitle, url = detailsUrl, posterUrl = effectivePosterUrl, provider = providerName, id = effectiveAnimeId)
    val previousEp = queueEpisodes.value.getOrNull(queueIndex.value - 1).takeIf { hasStartedPlayback.value }
    val nextEp = queueEpisodes.value.getOrNull(queueIndex.value + 1).takeIf { hasStartedPlayback.value && queueIndex.value >= 0 }
    val hasNextEp = nextEp != null
    val videoGroups = availableTracks.value?.groups?.filter { it.type == C.TRACK_TYPE_VIDEO }.orEmpty()
    val hasHlsVideoTracks = currentStreamUrl.value.contains(".m3u8", ignoreCase = true) && videoGroups.sumOf { it.length } > 1
    val hasTrackOptions = availableTracks.value?.groups?.any { it.type == C.TRACK_TYPE_TEXT } == true
    val resizeModes = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL)
    val resizeShortLabels = listOf("Fit", "Zoom", "Stretch")
    val smartEpisodeInfo = Triple(PlaybackQueue.currentEpisode ?: Episode(currentEpTitle.value, url = currentEpUrl.value), queueIndex.value, providerName)

    val exoPlayer = remember { buildExoPlayer(context, currentReferer) }

    fun playEpisode(episode: Episode) = switchEpisode(
        scope, hasStartedPlayback, exoPlayer, playerViewModel, effectiveAnimeId, effectiveAnimeTitle, effectivePosterUrl,
        context, isSwitchingEpisode, isBuffering, switchingStatusText, currentEpUrl, duration, currentEpTitle, currentPosition,
        selectedCandidateServer, selectedCandidateQuality, currentStreamUrl, currentReferer, autoNextDismissed,
        skipIntroDismissed, skipOutroDismissed, dynamicSkipInterval, countdownRemaining, playbackError,
        autoRecoveryAttempts, formatRecoveryAttempts, episode
    )

    fun playQuality(targetLabel: String) = playQualityWithCascade(
        scope, exoPlayer, hasHlsVideoTracks, context, failedServersInSession, videoGroups, streamCandidates,
        isLoadingCandidates, isBuffering, switchingStatusText, preferredTargetQuality, selectedCandidateQuality,
        isSwitchingCandidate, currentStreamUrl, currentEpUrl, currentReferer, selectedCandidateServer,
        dynamicSkipInterval, playbackError, autoRecoveryAttempts, formatRecoveryAttempts, targetLabel, true
    )

    val listener = remember(exoPlayer, nextEp, isAutoNextEpisode, isAutoPipEnabled, videoGroups, hasHlsVideoTracks, effectiveAnimeId, effectiveAnimeTitle, effectivePosterUrl) {
        PlayerListener(
            availableTracks, exoPlayer, playerViewModel, effectiveAnimeId, effectiveAnimeTitle, effectivePosterUrl,
            autoNextDismissed, isSwitchingEpisode, isAutoNextEpisode, hasNextEp, isBuffering, duration, nextEp, scope,
            hasStartedPlayback, context, switchingStatusText, currentEpUrl, currentPosition, selectedCandidateServer,
            selectedCandidateQuality, currentStreamUrl, currentReferer, skipIntroDismissed, skipOutroDismissed,
            dynamicSkipInterval, countdownRemaining, playbackError, currentEpTitle, isPlaying, isAutoPipEnabled, activity,
            playerViewRef, failedServersInSession, streamCandidates, isLoadingCandidates, preferredTargetQuality,
            hasHlsVideoTracks, videoGroups, isSwitchingCandidate, autoRecoveryAttempts, formatRecoveryAttempts
        )
    }
    DisposableEffect(listener) {
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }
    // Leaving the player saves where the episode stopped and releases the player.
    DisposableEffect(exoPlayer) {
        ExoPlayerDisposableEffect(
            exoPlayer, listener, playerViewModel, effectiveAnimeId, effectiveAnimeTitle, effectivePosterUrl,
            activity, currentEpUrl, currentEpTitle, playerViewRef
        )
    }

    // The anime's page loads first; an episode given by the route plays at once, and a queue of
    // one episode is filled with the rest of the anime's episodes.
    LaunchedEffect(Unit) {
        playerViewModel.loadAnimeDetails(detailsUrl, providerName, effectiveAnimeId)
        if (autoPlay && episodeUrl.isNotBlank()) {
            playEpisode(PlaybackQueue.currentEpisode?.takeIf { it.url == episodeUrl } ?: Episode(episodeTitle, url = episodeUrl))
            if (queueEpisodes.value.size <= 1 && !episodeUrl.startsWith("/")) {
                playerViewModel.syncEpisodeQueue(effectiveAnimeId, effectiveAnimeTitle, episodeUrl, providerName)
            }
        }
    }
    // A remembered quality other than "Auto" is looked for once the episode's servers are listed.
    LaunchedEffect(streamCandidates.value) {
        if (preferredTargetQuality.value != "Auto" && selectedCandidateServer.value == null && streamCandidates.value.isNotEmpty() && hasStartedPlayback.value) {
            playQuality(preferredTargetQuality.value)
        }
    }
    // A pause (by the user, or by the system) saves where the episode stands.
    LaunchedEffect(isPlaying.value) {
        if (!isPlaying.value && exoPlayer.playbackState == Player.STATE_READY && !exoPlayer.playWhenReady) {
            playerViewModel.saveProgress(
                animeId = effectiveAnimeId, animeTitle = effectiveAnimeTitle, animePosterUrl = effectivePosterUrl,
                episodeUrl = currentEpUrl.value, episodeTitle = currentEpTitle.value,
                positionMs = exoPlayer.currentPosition, durationMs = exoPlayer.duration
            )
        }
    }
    // The position feeds the seek bar, skip intro and the countdown to the next episode.
    val countdownTarget = rememberUpdatedState(nextEp != null && isAutoNextEpisode)
    LaunchedEffect(exoPlayer) {
        while (true) {
            currentPosition.longValue = exoPlayer.currentPosition
            if (exoPlayer.duration > 0) duration.longValue = exoPlayer.duration
            val remainingSeconds = (duration.longValue - currentPosition.longValue) / 1000L
            countdownRemaining.intValue = if (countdownTarget.value && !autoNextDismissed.value && exoPlayer.isPlaying &&
                duration.longValue > 0 && remainingSeconds in 0..10) remainingSeconds.toInt() else -1
            delay(500L)
        }
    }

    val skipMs = skipOpSeconds * 1000L
    val intro = dynamicSkipInterval.value?.takeIf { it.hasIntro }
    val showSkipIntro = hasStartedPlayback.value && !skipIntroDismissed.value && playbackError.value == null &&
        (intro?.isInsideIntro(currentPosition.longValue) ?: (duration.longValue > skipMs && currentPosition.longValue < skipMs))

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Box(
            modifier = (if (isLandscape) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)).background(Color.Black)
        ) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        player = exoPlayer
                        resizeMode = resizeModes[resizeModeIndex.intValue]
                        playerViewRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            if (!hasStartedPlayback.value) {
                AsyncImage(model = effectivePosterUrl, contentDescription = effectiveAnimeTitle, modifier = Modifier.fillMaxSize())
            }
            if ((isBuffering.value || isSwitchingEpisode.value || isSwitchingCandidate.value) && playbackError.value == null) {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    if (isSwitchingEpisode.value || isSwitchingCandidate.value) Text(switchingStatusText.value, color = Color.White)
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBackClick) { KembaliBackIcon() }
                Text(
                    if (hasStartedPlayback.value) currentEpTitle.value else effectiveAnimeTitle,
                    color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall
                )
            }
            if (hasStartedPlayback.value && isControlsVisible.value && playbackError.value == null) {
                Row(modifier = Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    IconButton(onClick = { exoPlayer.seekTo((exoPlayer.currentPosition - seekStepMs).coerceAtLeast(0L)) }) {
                        PlayerScreenSeekIcon(seekStepMs, isLandscape)
                    }
                    IconButton(onClick = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() }) {
                        Icon(
                            if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (isPlaying.value) "Jeda" else "Putar", tint = Color.White
                        )
                    }
                }
                Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 8.dp)) {
                    Slider(
                        value = if (duration.longValue > 0) currentPosition.longValue.toFloat() / duration.longValue else 0f,
                        onValueChange = { exoPlayer.seekTo((it * duration.longValue).toLong()) }
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { previousEp?.let { playEpisode(it) } }, enabled = previousEp != null) { SebelumnyaIcon() }
                        IconButton(onClick = { nextEp?.let { playEpisode(it) } }, enabled = nextEp != null) { BerikutnyaIcon() }
                        IconButton(onClick = { showPlaylistSheet.value = true }) { EpisodeIcon() }
                        IconButton(onClick = { showQualitySheet.value = true }) { KualitasIcon() }
                    }
                }
            }
            androidx.compose.animation.AnimatedVisibility(visible = showSkipIntro, modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 72.dp)) {
                PlayerAnimatedSurface {
                    Box(modifier = Modifier.clickable {
                        exoPlayer.seekTo(intro?.introEndMs ?: (exoPlayer.currentPosition + skipMs))
                        skipIntroDismissed.value = true
                    }) { SkipIntroContent(intro != null).Content() }
                }
            }
            androidx.compose.animation.AnimatedVisibility(
                visible = countdownRemaining.intValue >= 0 && !autoNextDismissed.value,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 12.dp)
            ) {
                NextEpisodeCountdownBanner(
                    nextEp, hasStartedPlayback, scope, exoPlayer, currentEpUrl, playerViewModel, effectiveAnimeId,
                    effectiveAnimeTitle, effectivePosterUrl, currentEpTitle, currentStreamUrl, currentReferer, skipIntroDismissed,
                    skipOutroDismissed, dynamicSkipInterval, context, countdownRemaining, isSwitchingEpisode, isBuffering,
                    switchingStatusText, duration, currentPosition, selectedCandidateServer, selectedCandidateQuality,
                    autoNextDismissed, playbackError, autoRecoveryAttempts, formatRecoveryAttempts
                )
            }
            if (playbackError.value != null) {
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
                    PlayerErrorContent(
                        playbackError, onBackClick, exoPlayer, currentEpUrl, scope, currentEpTitle, currentStreamUrl, currentReferer,
                        queueEpisodes, showPlaylistSheet, isBuffering, switchingStatusText, autoRecoveryAttempts, formatRecoveryAttempts
                    )
                }
            }
        }
        if (!isLandscape) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item { PlayerScreenItemCard(animeDetails, effectiveAnimeTitle, currentEpTitle, hasStartedPlayback, queueEpisodes) }
                item {
                    Column {
                        PlayerScreenRow(
                            hasStartedPlayback, hasTrackOptions, resizeModes, resizeShortLabels, exoPlayer, isBookmarked,
                            playerViewModel, activeAnime, isCastConnected, currentStreamUrl, smartEpisodeInfo, scope, context,
                            providerName, currentEpTitle, currentEpUrl, currentReferer, lastInteractionTime, showQualitySheet,
                            preferredTargetQuality, selectedCandidateQuality, showTrackDialog, resizeModeIndex, playerViewRef,
                            playbackSpeed, showCastDialog
                        )
                    }
                }
                activeAnime.synopsis?.takeIf { it.isNotBlank() }?.let { synopsis ->
                    item { PlayerScreenSynopsisCard(synopsis, isSynopsisExpanded) }
                }
                if (activeAnime.genres.isNotEmpty()) {
                    item { GenresRowItem(activeAnime) }
                }
                items(queueEpisodes.value.size) { index ->
                    EpisodeItemContent(
                        items = queueEpisodes.value, hasStartedPlayback = hasStartedPlayback, scope = scope, exoPlayer = exoPlayer,
                        currentEpUrl = currentEpUrl, playerViewModel = playerViewModel, effectiveAnimeId = effectiveAnimeId,
                        effectiveAnimeTitle = effectiveAnimeTitle, effectivePosterUrl = effectivePosterUrl,
                        currentEpTitle = currentEpTitle, currentStreamUrl = currentStreamUrl, currentReferer = currentReferer,
                        skipIntroDismissed = skipIntroDismissed, skipOutroDismissed = skipOutroDismissed,
                        dynamicSkipInterval = dynamicSkipInterval, context = context, queueEpisodes = queueEpisodes,
                        queueIndex = queueIndex, episodeProgressMap = episodeProgressMap, isSwitchingEpisode = isSwitchingEpisode,
                        isBuffering = isBuffering, switchingStatusText = switchingStatusText, duration = duration,
                        currentPosition = currentPosition, selectedCandidateServer = selectedCandidateServer,
                        selectedCandidateQuality = selectedCandidateQuality, autoNextDismissed = autoNextDismissed,
                        countdownRemaining = countdownRemaining, playbackError = playbackError,
                        autoRecoveryAttempts = autoRecoveryAttempts, formatRecoveryAttempts = formatRecoveryAttempts,
                        providerName = providerName, isPlaying = isPlaying, showPlaylistSheet = showPlaylistSheet
                    )(this, index)
                }
            }
        }
    }

    if (showPlaylistSheet.value) {
        ModalBottomSheet(onDismissRequest = { showPlaylistSheet.value = false }, dragHandle = null) {
            Box(modifier = Modifier.fillMaxHeight(0.75f)) {
                PlayerEpisodeListContent(
                    effectiveAnimeTitle, queueEpisodes, queueIndex, currentEpUrl, episodeProgressMap, hasStartedPlayback, scope,
                    exoPlayer, playerViewModel, effectiveAnimeId, effectivePosterUrl, currentEpTitle, currentStreamUrl,
                    currentReferer, skipIntroDismissed, skipOutroDismissed, dynamicSkipInterval, context, showPlaylistSheet,
                    isSwitchingEpisode, isBuffering, switchingStatusText, duration, currentPosition, selectedCandidateServer,
                    selectedCandidateQuality, autoNextDismissed, countdownRemaining, playbackError, autoRecoveryAttempts,
                    formatRecoveryAttempts
                )
            }
        }
    }
    if (showQualitySheet.value) {
        ModalBottomSheet(onDismissRequest = { showQualitySheet.value = false }, dragHandle = null) {
            Box(modifier = Modifier.fillMaxHeight(0.75f)) {
                PlayerScreenSettingsContent(
                    isLandscape, sharedPrefs, scope, exoPlayer, streamCandidates, isLoadingCandidates, hasHlsVideoTracks, context,
                    failedServersInSession, currentStreamUrl, currentReferer, currentEpUrl, dynamicSkipInterval, videoGroups,
                    showQualitySheet, preferredTargetQuality, rememberServerConfig, isBuffering, switchingStatusText,
                    selectedCandidateQuality, isSwitchingCandidate, selectedCandidateServer, playbackError, autoRecoveryAttempts,
                    formatRecoveryAttempts
                )()
            }
        }
    }
}
