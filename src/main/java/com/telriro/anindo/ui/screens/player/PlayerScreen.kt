/*
 * Composes the player route. It has an ExoPlayer built once over the app's OkHttp client and the
 * player cache, a video box with gesture layers and overlays, and, in portrait, a scrolling page
 * of the anime and its episodes. Nearly all playback state lives in remembered state holders
 * declared at the top. These holders are passed by reference to switchEpisode,
 * playQualityWithCascade, PlayerListener, the sheets and the episode rows, so a write in any of
 * them recomposes this screen. Effects connect the player to the outside: the listener swap,
 * release on leaving, MainActivity's PiP actions, a broadcast receiver and lifecycle observer, and
 * a 500 ms loop that polls the position.
 */
package com.telriro.anindo.ui.screens.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioManager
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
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
import com.telriro.anindo.MainActivity
import com.telriro.anindo.core.cast.CastManager
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MediaSkipInterval
import com.telriro.anindo.core.network.NetworkClient
import com.telriro.anindo.core.network.PreserveHeaderRedirectInterceptor
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.player.PlayerCacheManager
import com.telriro.anindo.ui.components.CastDeviceDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** The SharedPreferences file of the player's own choices (the remembered quality). */
private const val PLAYER_PREFS = "player_prefs"

/** How long the controls stay up during playback after the last touch. */
private const val CONTROLS_HIDE_MS = 4_000L

/** The step of MainActivity's PiP rewind and forward buttons ("10 detik"). */
private const val PIP_SEEK_MS = 10_000L

/**
 * ExoPlayer over NetworkClient's client (so the host override and the HLS manifest sanitizer
 * apply) sending the current stream's Referer, behind the player cache; a local file is read
 * directly.
 */
private fun buildExoPlayer(context: Context, currentReferer: State<String>): ExoPlayer {
    // Media redirects are followed by PreserveHeaderRedirectInterceptor, which keeps the media headers.
    val client = NetworkClient.client.newBuilder().followRedirects(false).followSslRedirects(false)
        .addInterceptor(PreserveHeaderRedirectInterceptor()).build()
    // A new OkHttp factory is built for each data source, so the Referer is whatever
    // currentReferer holds when the player opens that source. A blank referer sends no Referer
    // header at all.
    val http = DataSource.Factory {
        OkHttpDataSource.Factory(client)
            .setDefaultRequestProperties(currentReferer.value.takeIf { it.isNotBlank() }?.let { mapOf("Referer" to it) } ?: emptyMap())
            .createDataSource()
    }
    // Reads try the player cache first. With FLAG_IGNORE_CACHE_ON_ERROR, a cache error makes later
    // reads bypass the cache rather than stay on it.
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
    // Null when the context is not an Activity. Every use below is null-safe, so PiP entry and the
    // PiP buttons are simply skipped then.
    val activity = context as? Activity
    val mainActivity = activity as? MainActivity
    // Read on each composition; PiP mode hides the controls, the details list and the overlays.
    val isInPipMode = mainActivity?.isInPipMode() == true
    val lifecycleOwner = LocalLifecycleOwner.current
    val haptic = LocalHapticFeedback.current
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // The music stream's top step is the divisor for volumePercent below.
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // ExoPlayer is only touched on the main thread, so the screen's work comes back there after IO.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val settings = AnindoApp.getInstance().settingsManager
    // Settings are collected as state, so a change made elsewhere recomposes this screen and
    // re-keys the effects that depend on it.
    val isAutoNextEpisode by settings.isAutoNextEpisode.collectAsState()
    val isAutoPipEnabled by settings.isAutoPipEnabled.collectAsState()
    val skipOpSeconds by settings.skipOpSeconds.collectAsState()
    // The setting is in seconds, so 10 gives a 10_000 ms step for the seek buttons and the tap
    // detector.
    val seekStepMs = settings.seekIntervalSeconds.collectAsState().value * 1000L
    val isGestureControlsEnabled by settings.isGestureControlsEnabled.collectAsState()
    val isKeepScreenAwake by settings.isKeepScreenAwake.collectAsState()
    val isAutoPauseScreenOff by settings.isAutoPauseScreenOff.collectAsState()
    val sharedPrefs = remember { context.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE) }
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // hasStartedPlayback gates the controls, the previous and next buttons and the
    // remembered-quality effect; until it is true, the poster and the back bar show.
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
    // Whether the last chosen quality is remembered, read from the player prefs under
    // REMEMBER_SERVER_KEY.
    val rememberServerConfig = remember { mutableStateOf(sharedPrefs.getBoolean(REMEMBER_SERVER_KEY, false)) }
    val isControlsVisible = remember { mutableStateOf(true) }
    val isLocked = remember { mutableStateOf(false) }
    val isDraggingGesture = remember { mutableStateOf(false) }
    val showGestureHud = remember { mutableStateOf(false) }
    val isHolding2x = remember { mutableStateOf(false) }
    val wasHolding2x = remember { mutableStateOf(false) }
    val isSynopsisExpanded = remember { mutableStateOf(false) }
    // Empty until an episode is played. currentEpUrl is the episode's page URL, and
    // currentStreamUrl is the resolved media URL.
    val currentEpUrl = remember { mutableStateOf("") }
    val currentEpTitle = remember { mutableStateOf(episodeTitle) }
    val currentStreamUrl = remember { mutableStateOf("") }
    val currentReferer = remember { mutableStateOf("") }
    // Null means no detected interval, so skip intro falls back to the fixed skipOpSeconds window.
    val dynamicSkipInterval = remember { mutableStateOf<MediaSkipInterval?>(null) }
    val selectedCandidateServer = remember { mutableStateOf<String?>(null) }
    val selectedCandidateQuality = remember { mutableStateOf<String?>(null) }
    // A saved "preferred_quality" counts only when remembering is on. Otherwise, or when none is
    // saved, the settings' default quality is the starting target.
    val preferredTargetQuality = remember {
        mutableStateOf(sharedPrefs.getString("preferred_quality", null)?.takeIf { rememberServerConfig.value } ?: settings.defaultQuality.value)
    }
    val switchingStatusText = remember { mutableStateOf("") }
    val playbackError = remember { mutableStateOf<String?>(null) }
    // A plain set, not state: adding a failed server recomposes nothing, and the set lasts as long
    // as this screen stays in composition.
    val failedServersInSession = remember { mutableSetOf<String>() }
    val duration = remember { mutableLongStateOf(0L) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    // Timestamps in ms; a change of lastInteractionTime restarts the controls' hide timer.
    val lastInteractionTime = remember { mutableLongStateOf(0L) }
    val lastSeekTapTime = remember { mutableLongStateOf(0L) }
    val seekAccumulatedSeconds = remember { mutableLongStateOf(0L) }
    val lastHoldEndTime = remember { mutableLongStateOf(0L) }
    // -1 means no countdown; 0 to 10 is the number of seconds left shown in the next-episode
    // banner.
    val countdownRemaining = remember { mutableIntStateOf(-1) }
    val autoRecoveryAttempts = remember { mutableIntStateOf(0) }
    val formatRecoveryAttempts = remember { mutableIntStateOf(0) }
    // Clamped to 0..2 because it indexes the three resizeModes below.
    val resizeModeIndex = remember { mutableIntStateOf(settings.defaultResizeMode.value.coerceIn(0, 2)) }
    val playbackSpeed = remember { mutableFloatStateOf(settings.defaultPlaybackSpeed.value) }
    // Volume as a fraction: step 7 of 15 gives about 0.47. coerceAtLeast(1) keeps a zero maximum
    // from dividing by zero.
    val volumePercent = remember { mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume.coerceAtLeast(1)) }
    // A negative window brightness means the window follows the system value, so the gesture
    // starts from the middle, 0.5.
    val brightnessPercent = remember { mutableFloatStateOf(activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f) }
    val seekRippleSide = remember { mutableStateOf<String?>(null) }
    val seekRippleJob = remember { mutableStateOf<Job?>(null) }
    val gestureHudIcon = remember { mutableStateOf(Icons.Default.VolumeUp) }
    val gestureHudText = remember { mutableStateOf("") }
    val gestureHudProgress = remember { mutableStateOf(0f) }
    // Set by the AndroidView factory so code outside the view can reach the PlayerView.
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    // The tracks the listener reported last. It is null until the first report, which hides the
    // subtitle option and in-stream quality switching.
    val availableTracks = remember { mutableStateOf<Tracks?>(null) }

    // Flows from the ViewModel and singletons are collected as state. Their holders, not their
    // values, are handed on, so helpers always read fresh values.
    val episodeProgressMap = playerViewModel.episodeProgressMap.collectAsState()
    val streamCandidates = playerViewModel.streamCandidates.collectAsState()
    val isLoadingCandidates = playerViewModel.isLoadingCandidates.collectAsState()
    val animeDetails by playerViewModel.animeDetails.collectAsState()
    val isBookmarked = playerViewModel.isBookmarked.collectAsState()
    val isCastConnected = CastManager.isConnected.collectAsState()
    val queueEpisodes = PlaybackQueue.episodes.collectAsState()
    val queueIndex = PlaybackQueue.currentIndex.collectAsState()

    // Each route argument falls back to PlaybackQueue when blank. The title also tries the loaded
    // details' cleanTitle and, last, the episode title.
    val providerName = providerNameHint.ifBlank { PlaybackQueue.provider }
    val effectiveAnimeId = animeId.ifBlank { PlaybackQueue.animeId }
    val effectiveAnimeTitle = animeTitle.ifBlank { animeDetails?.cleanTitle ?: PlaybackQueue.animeTitle }.ifBlank { episodeTitle }
    val effectivePosterUrl = posterUrl.ifBlank { PlaybackQueue.posterUrl }
    val detailsUrl = contextUrl.ifBlank { animeUrl }
    // Until the details load, a minimal Anime built from the route values fills the page and the
    // bookmark and cast actions.
    val activeAnime = animeDetails ?: Anime(title = effectiveAnimeTitle, url = detailsUrl, posterUrl = effectivePosterUrl, provider = providerName, id = effectiveAnimeId)
    // At index 0, getOrNull(-1) is null, so the first episode has no previous one; both buttons
    // stay off until playback starts.
    val previousEp = queueEpisodes.value.getOrNull(queueIndex.value - 1).takeIf { hasStartedPlayback.value }
    // The index check matters: with index -1, getOrNull(0) would offer the first episode as the
    // next one.
    val nextEp = queueEpisodes.value.getOrNull(queueIndex.value + 1).takeIf { hasStartedPlayback.value && queueIndex.value >= 0 }
    val hasNextEp = nextEp != null
    val videoGroups = availableTracks.value?.groups?.filter { it.type == C.TRACK_TYPE_VIDEO }.orEmpty()
    // Switching tracks inside the stream is offered only for an .m3u8 URL with more than one video
    // track across its groups; a single track leaves nothing to switch.
    val hasHlsVideoTracks = currentStreamUrl.value.contains(".m3u8", ignoreCase = true) && videoGroups.sumOf { it.length } > 1
    // The subtitle button and dialog appear only when the stream carries at least one text group.
    val hasTrackOptions = availableTracks.value?.groups?.any { it.type == C.TRACK_TYPE_TEXT } == true
    // Index-aligned with resizeShortLabels: 0 is Fit, 1 is Zoom and 2 is Stretch (fill).
    val resizeModes = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL)
    val resizeShortLabels = listOf("Fit", "Zoom", "Stretch")
    // The episode the cast chip casts: the one playing, else (on the anime's page) the first.
    val smartEpisodeInfo = Triple(
        PlaybackQueue.currentEpisode ?: queueEpisodes.value.firstOrNull() ?: Episode(currentEpTitle.value, url = currentEpUrl.value),
        queueIndex.value.coerceAtLeast(0), providerName
    )

    // Built once per screen. The listener, effects and helpers all share this instance, and it
    // starts at the default playback speed.
    val exoPlayer = remember { buildExoPlayer(context, currentReferer).apply { setPlaybackSpeed(playbackSpeed.floatValue) } }

    // Bundles the state holders switchEpisode takes, so the buttons, the list and the route each
    // start an episode with one call.
    fun playEpisode(episode: Episode) = switchEpisode(
        scope, hasStartedPlayback, exoPlayer, playerViewModel, effectiveAnimeId, effectiveAnimeTitle, effectivePosterUrl,
        context, isSwitchingEpisode, isBuffering, switchingStatusText, currentEpUrl, duration, currentEpTitle, currentPosition,
        selectedCandidateServer, selectedCandidateQuality, currentStreamUrl, currentReferer, autoNextDismissed,
        skipIntroDismissed, skipOutroDismissed, dynamicSkipInterval, countdownRemaining, playbackError,
        autoRecoveryAttempts, formatRecoveryAttempts, episode
    )

    // User-picked qualities run as quick switches, so a candidate that resolves to the current
    // stream is still taken.
    fun playQuality(targetLabel: String) = playQualityWithCascade(
        scope, exoPlayer, hasHlsVideoTracks, context, failedServersInSession, videoGroups, streamCandidates,
        isLoadingCandidates, isBuffering, switchingStatusText, preferredTargetQuality, selectedCandidateQuality,
        isSwitchingCandidate, currentStreamUrl, currentEpUrl, currentReferer, selectedCandidateServer,
        dynamicSkipInterval, playbackError, autoRecoveryAttempts, formatRecoveryAttempts, targetLabel, true
    )

    // The listener is rebuilt when any key changes, since it captures nextEp, the auto-next and
    // auto-PiP settings and the HLS track data by value.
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
    // On a rebuild, the old effect's onDispose removes the previous listener before the new one is
    // added, so only one is ever attached.
    DisposableEffect(listener) {
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }
    // Leaving the player saves where the episode stopped and releases the player.
    DisposableEffect(exoPlayer) {
        // Keyed on exoPlayer alone, so it runs once, and its disposal holds the listener and
        // values captured when the screen first composed.
        ExoPlayerDisposableEffect(
            exoPlayer, listener, playerViewModel, effectiveAnimeId, effectiveAnimeTitle, effectivePosterUrl,
            activity, currentEpUrl, currentEpTitle, playerViewRef
        )
    }
    // MainActivity's PiP buttons (and its pause when the app stops) drive this player while it is shown.
    DisposableEffect(mainActivity, exoPlayer) {
        // The handler is replaced whenever the activity or the player changes, so it always drives
        // the current player.
        mainActivity?.playerActionHandler = { controlType ->
            when (controlType) {
                MainActivity.CONTROL_TYPE_PLAY_PAUSE -> if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                MainActivity.CONTROL_TYPE_PLAY, MainActivity.CONTROL_TYPE_ENSURE_PLAY -> exoPlayer.play()
                MainActivity.CONTROL_TYPE_PAUSE -> exoPlayer.pause()
                // Rewind is clamped at zero: at 4_000 ms, a 10 s step seeks to 0.
                MainActivity.CONTROL_TYPE_REPLAY -> exoPlayer.seekTo((exoPlayer.currentPosition - PIP_SEEK_MS).coerceAtLeast(0L))
                MainActivity.CONTROL_TYPE_FORWARD -> exoPlayer.seekTo(exoPlayer.currentPosition + PIP_SEEK_MS)
            }
        }
        // The helper's result is what this effect runs on disposal.
        PlayerActionHandlerDisposableEffect(mainActivity)
    }
    /** Saves where the episode stands (nothing before the player knows its length). */
    fun saveProgressNow() = playerViewModel.saveProgress(
        animeId = effectiveAnimeId, animeTitle = effectiveAnimeTitle, animePosterUrl = effectivePosterUrl,
        episodeUrl = currentEpUrl.value, episodeTitle = currentEpTitle.value,
        positionMs = exoPlayer.currentPosition, durationMs = exoPlayer.duration
    )
    // Screen off (with the auto-pause setting) and unplugged headphones pause the player. Going to
    // the background saves the progress, as the screen does not recompose (so no pause saves it) there.
    DisposableEffect(lifecycleOwner, exoPlayer, isAutoPauseScreenOff, effectiveAnimeId, effectiveAnimeTitle, effectivePosterUrl) {
        // Re-registered whenever the auto-pause setting changes, since the receiver takes that
        // value when it is constructed.
        val audioAndScreenReceiver = AudioAndScreenReceiver(isAutoPauseScreenOff, exoPlayer)
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY) }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the system or this app.
        ContextCompat.registerReceiver(context, audioAndScreenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Only ON_STOP saves here, so the ON_PAUSE that entering PiP brings does not.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) saveProgressNow() }
        lifecycleOwner.lifecycle.addObserver(observer)
        ReceiverDisposableEffect(lifecycleOwner, observer, context, audioAndScreenReceiver)
    }

    LaunchedEffect(Unit) { warnIfOnCellular(context, settings) }
    // The anime's page loads first; an episode given by the route plays at once, and a queue of
    // one episode is filled with the rest of the anime's episodes.
    LaunchedEffect(Unit) {
        playerViewModel.loadAnimeDetails(detailsUrl, providerName, effectiveAnimeId)
        if (autoPlay && episodeUrl.isNotBlank()) {
            // The queue's current episode is reused when its URL matches the route's, which keeps
            // its data. Otherwise a bare Episode is built from the route.
            playEpisode(PlaybackQueue.currentEpisode?.takeIf { it.url == episodeUrl } ?: Episode(episodeTitle, url = episodeUrl))
            // A path starting with "/" is a local download, for which no queue sync is attempted.
            if (queueEpisodes.value.size <= 1 && !episodeUrl.startsWith("/")) {
                playerViewModel.syncEpisodeQueue(effectiveAnimeId, effectiveAnimeTitle, episodeUrl, providerName)
            }
        }
    }
    // A remembered quality other than "Auto" is looked for once the episode's servers are listed.
    LaunchedEffect(streamCandidates.value) {
        // Runs on each new candidate list, but only while no server is chosen and playback has
        // begun; once selectedCandidateServer is set, it no longer starts a cascade.
        if (preferredTargetQuality.value != "Auto" && selectedCandidateServer.value == null && streamCandidates.value.isNotEmpty() && hasStartedPlayback.value) {
            playQuality(preferredTargetQuality.value)
        }
    }
    // A pause (by the user, or by the system) saves where the episode stands. PiP is offered once an
    // episode plays, and its play/pause button follows the player.
    LaunchedEffect(isPlaying.value) {
        mainActivity?.canEnterPipGlobal = hasStartedPlayback.value
        mainActivity?.updatePipActions(isPlaying.value)
        // Saves only on a real pause, that is READY with playWhenReady false. A buffering stall,
        // or the episode ending, does not save here.
        if (!isPlaying.value && exoPlayer.playbackState == Player.STATE_READY && !exoPlayer.playWhenReady) saveProgressNow()
    }
    // The controls hide after a while of playback without a touch; a tap brings them back.
    LaunchedEffect(isControlsVisible.value, isPlaying.value, lastInteractionTime.longValue) {
        // Any key change restarts the wait, so a touch that bumps lastInteractionTime buys another
        // 4 s. Paused playback never hides the controls.
        if (isControlsVisible.value && isPlaying.value) {
            delay(CONTROLS_HIDE_MS)
            isControlsVisible.value = false
        }
    }
    // The gesture HUD hides a while after its last change.
    LaunchedEffect(showGestureHud.value, gestureHudText.value) {
        // Keying on the text too restarts the wait each time the HUD value changes, so a
        // continuing drag keeps the HUD up.
        if (showGestureHud.value) with(GestureHudHider(showGestureHud)) { hideAfterDelay() }
    }
    // The position feeds the seek bar, skip intro and the countdown to the next episode.
    val countdownTarget = rememberUpdatedState(nextEp != null && isAutoNextEpisode)
    // Keyed on the player, so the loop lasts for the screen's lifetime and stops when the
    // composition leaves.
    LaunchedEffect(exoPlayer) {
        while (true) {
            currentPosition.longValue = exoPlayer.currentPosition
            // Duration is taken only when known (positive), so an unknown length keeps the last
            // value.
            if (exoPlayer.duration > 0) duration.longValue = exoPlayer.duration
            // Example: a duration of 1_440_000 ms and a position of 1_432_300 ms leave 7_700 ms,
            // which is 7 whole seconds and inside 0..10. The banner then counts 7 if auto-next
            // applies and nothing has dismissed it.
            val remainingSeconds = (duration.longValue - currentPosition.longValue) / 1000L
            countdownRemaining.intValue = if (countdownTarget.value && !autoNextDismissed.value && exoPlayer.isPlaying &&
                duration.longValue > 0 && remainingSeconds in 0..10) remainingSeconds.toInt() else -1
            delay(500L)
        }
    }

    val skipMs = skipOpSeconds * 1000L
    val intro = dynamicSkipInterval.value?.takeIf { it.hasIntro }
    // Without a detected intro, a fixed window applies. With an 85 s setting, the button shows
    // while the position is under 85_000 ms, but only for videos longer than that.
    val showSkipIntro = hasStartedPlayback.value && !skipIntroDismissed.value && playbackError.value == null &&
        (intro?.isInsideIntro(currentPosition.longValue) ?: (duration.longValue > skipMs && currentPosition.longValue < skipMs))

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Landscape and PiP give the video the whole screen; portrait keeps it at 16:9 above the
        // details list.
        Box(
            modifier = (if (isLandscape || isInPipMode) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)).background(Color.Black)
                .pointerInput(isInPipMode, seekStepMs) {
                    detectPlayerTapGestures(
                        isInPipMode, seekStepMs, haptic, exoPlayer, scope, wasHolding2x, isDraggingGesture, lastInteractionTime,
                        isLocked, seekRippleSide, lastSeekTapTime, seekAccumulatedSeconds, currentPosition, seekRippleJob,
                        isHolding2x, isControlsVisible, lastHoldEndTime, playbackSpeed
                    )
                }
                .pointerInput(isInPipMode, isGestureControlsEnabled, isLocked.value) {
                    VideoGestureDetector(
                        isInPipMode, isGestureControlsEnabled, isLocked, isDraggingGesture, lastInteractionTime, scope, showGestureHud,
                        maxVolume, audioManager, activity, volumePercent, gestureHudIcon, gestureHudText, gestureHudProgress,
                        brightnessPercent
                    ).detect(this)
                }
        ) {
            // The factory runs once, so the resizeMode set here is only the initial one. The view
            // is kept in playerViewRef for later changes, and keepScreenOn follows the setting on
            // every update.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        player = exoPlayer
                        resizeMode = resizeModes[resizeModeIndex.intValue]
                        playerViewRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.keepScreenOn = isKeepScreenAwake }
            )
            // The poster covers the empty video until the first episode starts.
            if (!hasStartedPlayback.value) {
                AsyncImage(model = effectivePosterUrl, contentDescription = effectiveAnimeTitle, modifier = Modifier.fillMaxSize())
            }
            // The spinner gives way to the error overlay, and its status text shows only while an
            // episode or server is switching.
            if ((isBuffering.value || isSwitchingEpisode.value || isSwitchingCandidate.value) && playbackError.value == null) {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    if (isSwitchingEpisode.value || isSwitchingCandidate.value) Text(switchingStatusText.value, color = Color.White)
                }
            }
            val showControls = hasStartedPlayback.value && isControlsVisible.value && playbackError.value == null && !isInPipMode
            // Before playback the top bar always shows, so back is always reachable; afterwards it
            // shows only with visible, unlocked controls.
            if (!isInPipMode && (!hasStartedPlayback.value || showControls && !isLocked.value)) Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBackClick) { KembaliBackIcon() }
                Text(
                    if (hasStartedPlayback.value) currentEpTitle.value else effectiveAnimeTitle,
                    color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall
                )
            }
            if (showControls) {
                // The lock button stays visible while the screen is locked, since it is the only
                // control left for unlocking.
                IconButton(onClick = { isLocked.value = !isLocked.value; notifyUserInteraction(lastInteractionTime) }, modifier = Modifier.align(Alignment.CenterStart)) {
                    PlayerScreenLockIcon(isLocked)
                }
            }
            if (showControls && !isLocked.value) {
                Row(modifier = Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // Clamped at zero, as the PiP rewind is.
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
                    // The position as a fraction of the duration: 600_000 of 1_440_000 ms is about
                    // 0.42. It is zero while the length is unknown.
                    Slider(
                        value = if (duration.longValue > 0) currentPosition.longValue.toFloat() / duration.longValue else 0f,
                        onValueChange = { exoPlayer.seekTo((it * duration.longValue).toLong()) }
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Previous and next go through the same switchEpisode path as the episode
                        // list.
                        IconButton(onClick = { previousEp?.let { playEpisode(it) } }, enabled = previousEp != null) { SebelumnyaIcon() }
                        IconButton(onClick = { nextEp?.let { playEpisode(it) } }, enabled = nextEp != null) { BerikutnyaIcon() }
                        IconButton(onClick = { showPlaylistSheet.value = true }) { EpisodeIcon() }
                        if (hasTrackOptions) IconButton(onClick = { showTrackDialog.value = true }) { TeksSubtitlesIcon() }
                        IconButton(onClick = { showQualitySheet.value = true }) { KualitasIcon() }
                        // Passes whether the video is playing, which sets the state of
                        // MainActivity's play/pause action.
                        IconButton(onClick = { mainActivity?.enterPipMode(isPlaying.value) }) { PipIcon() }
                    }
                }
            }
            if (showGestureHud.value) {
                Surface(modifier = Modifier.align(Alignment.Center), shape = MaterialTheme.shapes.medium, color = Color.Black.copy(alpha = 0.6f)) {
                    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(gestureHudIcon.value, contentDescription = null, tint = Color.White)
                        Text(gestureHudText.value, color = Color.White)
                        LinearProgressIndicator(progress = { gestureHudProgress.value }, modifier = Modifier.width(120.dp))
                    }
                }
            }
            if (isHolding2x.value) {
                Row(modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.FastForward, contentDescription = null, tint = Color.White)
                    Text("2x", color = Color.White)
                }
            }
            // The seek ripple shows the accumulated seconds: "left" shows them as a rewind at the
            // left edge, and any other side as a forward at the right edge.
            seekRippleSide.value?.let { side ->
                Text(
                    if (side == "left") "-${seekAccumulatedSeconds.longValue}s" else "+${seekAccumulatedSeconds.longValue}s",
                    modifier = Modifier.align(if (side == "left") Alignment.CenterStart else Alignment.CenterEnd).padding(horizontal = 48.dp),
                    color = Color.White, style = MaterialTheme.typography.titleMedium
                )
            }
            androidx.compose.animation.AnimatedVisibility(visible = showSkipIntro && !isInPipMode, modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 72.dp)) {
                PlayerAnimatedSurface {
                    Box(modifier = Modifier.clickable {
                        // Jumps to the detected intro end, or forward by the fixed skip length
                        // from the current position, and then hides the button.
                        exoPlayer.seekTo(intro?.introEndMs ?: (exoPlayer.currentPosition + skipMs))
                        skipIntroDismissed.value = true
                    }) { SkipIntroContent(intro != null).Content() }
                }
            }
            // The banner follows the polling loop's countdown, which is -1 whenever the banner
            // should not show.
            androidx.compose.animation.AnimatedVisibility(
                visible = countdownRemaining.intValue >= 0 && !autoNextDismissed.value && !isInPipMode,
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
            // While an error message is set, the error overlay covers the whole video box above
            // every other layer.
            if (playbackError.value != null) {
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
                    PlayerErrorContent(
                        playbackError, onBackClick, exoPlayer, currentEpUrl, scope, currentEpTitle, currentStreamUrl, currentReferer,
                        queueEpisodes, showPlaylistSheet, isBuffering, switchingStatusText, autoRecoveryAttempts, formatRecoveryAttempts
                    )
                }
            }
        }
        // The details list exists only in portrait outside PiP, and weight(1f) gives it the height
        // left under the video.
        if (!isLandscape && !isInPipMode) {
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
                // A blank or missing synopsis adds no card, and an empty genre list adds no genre
                // row.
                activeAnime.synopsis?.takeIf { it.isNotBlank() }?.let { synopsis ->
                    item { PlayerScreenSynopsisCard(synopsis, isSynopsisExpanded) }
                }
                if (activeAnime.genres.isNotEmpty()) {
                    item { GenresRowItem(activeAnime) }
                }
                // One row per queue episode; EpisodeItemContent returns item content that is
                // called with the item scope and the index.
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
                // PlayerScreenSettingsContent returns a composable that is invoked at once. It
                // receives the same state as playQualityWithCascade, plus the prefs and the
                // remember preference.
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
    if (showTrackDialog.value) {
        PlayerTrackDialog(exoPlayer, availableTracks, showTrackDialog)
    }
    if (showCastDialog.value) {
        // The dialog gets the stream, position and referer as they stand at this composition.
        CastDeviceDialog(
            mediaTitle = currentEpTitle.value, mediaUrl = currentStreamUrl.value, posterUrl = effectivePosterUrl,
            startPositionMs = exoPlayer.currentPosition, referer = currentReferer.value, onDismiss = { showCastDialog.value = false }
        )
    }
}

/** The subtitle tracks of the stream playing: off, or one of them. */
@Composable
private fun PlayerTrackDialog(exoPlayer: ExoPlayer, availableTracks: State<Tracks?>, showTrackDialog: MutableState<Boolean>) {
    val textGroups = availableTracks.value?.groups?.filter { it.type == C.TRACK_TYPE_TEXT }.orEmpty()
    // Subtitles count as off when the text track type is disabled in the player's parameters.
    val isSubDisabled = C.TRACK_TYPE_TEXT in exoPlayer.trackSelectionParameters.disabledTrackTypes
    fun choose(override: TrackSelectionOverride?) {
        // Null disables the text type. A track enables it again, and setOverrideForType replaces
        // any text override with that one track.
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, override == null)
            .apply { if (override != null) setOverrideForType(override) }
            .build()
        showTrackDialog.value = false
    }
    AlertDialog(
        onDismissRequest = { showTrackDialog.value = false },
        title = { Text("Teks") },
        text = {
            Column {
                // The off row always comes first and is marked while text is disabled.
                Column(modifier = Modifier.fillMaxWidth().clickable { choose(null) }) { SubtitleOffLabel(isSubDisabled) }
                textGroups.forEach { group ->
                    for (i in 0 until group.length) {
                        val format = group.getTrackFormat(i)
                        Column(modifier = Modifier.fillMaxWidth().clickable { choose(TrackSelectionOverride(group.mediaTrackGroup, i)) }) {
                            // A row is marked only while subtitles are on and the player has
                            // selected that track. Its name falls back from label to language to a
                            // 1-based "Teks N".
                            ChoiceLabel(!isSubDisabled && group.isTrackSelected(i), format.label ?: format.language ?: "Teks ${i + 1}")
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { showTrackDialog.value = false }) { Text("Tutup") } }
    )
}
