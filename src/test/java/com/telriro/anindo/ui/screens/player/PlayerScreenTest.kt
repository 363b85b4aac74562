/*
 * Drives the player route end to end. The app launches against the local server, an anime and
 * episode are opened from the home feed, and assertions read the ExoPlayer, its view, the
 * database, WorkManager, the server's request log and SimulatedReceiver. Playback time only
 * advances when the main looper is idled forward. waitFor therefore alternates compose idling, 100
 * ms looper steps and short real sleeps until its condition holds or real time runs out. Setup
 * clears the database and PlaybackQueue and loads the expected episodes from the provider.
 * Teardown stops the server and resets the settings that several tests change before launching.
 */
package com.telriro.anindo.ui.screens.player

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.cast.framework.SimulatedReceiver
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.AppLauncher
import com.telriro.anindo.MainActivity
import com.telriro.anindo.player
import com.telriro.anindo.playerView
import com.telriro.anindo.startStandIn
import com.telriro.anindo.core.cast.CastManager
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import com.telriro.anindo.core.download.AppDownloadManager
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.provider.ProviderRegistry
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.AniListHost
import stubs.server.Catalog
import stubs.server.ListEntry
import stubs.server.StandInServer

/** The player route from the app's start, against the stand-in's otakudesu site and media. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PlayerScreenTest {
    /**
     * The catalog entry whose title and synopsis the home feed and anime page must show.
     */
    private val title = Catalog.find("hoshizora-no-kishi")!!
    /**
     * Kept from setup to turn stream URLs into server paths for the request log.
     */
    private lateinit var base: String
    private lateinit var episodes: List<Episode>
    private lateinit var scenario: ActivityScenario<MainActivity>

    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()

    /**
     * The body runs on an IO thread, so the provider's network calls stay off the main looper.
     */
    @Before fun pointAtStandIn() = runBlocking(Dispatchers.IO) {
        base = startStandIn()
        // The feed and history other tests stored point at their own stand-in.
        AnindoApp.getInstance().database.clearAllTables()
        val otakudesu = ProviderRegistry.get("otakudesu")!!
        episodes = otakudesu.getEpisodes(otakudesu.search(title.title).first().url)
        PlaybackQueue.clear()
    }

    private val anindo get() = AnindoApp.getInstance()
    private val settings get() = anindo.settingsManager

    /**
     * Resetting settings keeps speed, resize, seek, auto-pause, auto-next and account values from
     * leaking into later tests.
     */
    @After fun stopStandIn() {
        StandInServer.stop()
        settings.resetToDefaults()
    }

    private fun startApp() {
        // Each call launches a new activity, so tests call it once.
        scenario = app.launch()
    }

    /**
     * Null until the player screen has created its player.
     */
    private fun player(): Player? = scenario.player()

    /** Lets time pass (the player's clock is the main looper's) until [done], for at most [seconds]. */
    private fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        // The deadline is wall-clock time, not looper time, so a slow step eats into the
        // allowance.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Lets compose settle first, so done() sees the latest frame.
            compose.waitForIdle()
            if (done()) return
            // Moves the looper's clock 100 ms per pass, which advances playback. The short real
            // sleep lets network and playback threads do their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // Names the awaited condition so a timeout says which step stalled.
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Substring match, so labels that carry extra text around the wanted words still count.
     */
    private fun waitForText(text: String) =
        waitFor(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only an item that is actually playing counts. A paused, buffering or failed item gives null.
     */
    private fun playingUri(): String? = player()?.takeIf { it.isPlaying }?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** From the home feed: the anime's page in the player, then its episode [index] (the first by default). */
    private fun openAnimeAndPlayEpisode(index: Int = 0) {
        startApp()
        waitForText(title.title)
        // The first matching node is tapped when the title shows in more than one row.
        compose.onAllNodesWithText(title.title).onFirst().performClick()
        waitForText(episodes[index].title)
        compose.onAllNodesWithText(episodes[index].title).onFirst().performClick()
        // Returns only once media is playing, within the default 30 seconds.
        waitFor("playback") { playingUri() != null }
    }

    @Test fun tappingAnAnimeOpensItsPageWithTheStandInsEpisodes() {
        startApp()
        waitForText(title.title)
        compose.onAllNodesWithText(title.title).onFirst().performClick()
        waitForText("SINOPSIS CERITA")
        compose.onNodeWithText(title.synopsis).assertIsDisplayed()
        // The page must have put the provider's episodes in the queue before the list is checked.
        waitFor("the episode list") { PlaybackQueue.episodes.value.map { it.url } == episodes.map { it.url } }
        compose.onAllNodesWithText(episodes[0].title).onFirst().assertIsDisplayed()
        // The page waits for an episode: nothing plays yet.
        assertEquals(null, player()?.currentMediaItem)
    }

    @Test fun anEpisodePlaysTheStandInsStreamWithItsReferer() {
        openAnimeAndPlayEpisode()
        // The expected stream is resolved again straight from the registry.
        val expected = runBlocking { ProviderRegistry.resolveStream(episodes[0], "otakudesu")!! }
        assertEquals(expected.url, playingUri())
        // Server path of the stream, for example "$base/media/x.mp4" becomes "/media/x.mp4". It is
        // matched against each recorded request's path, the pair's first part.
        val path = expected.url.removePrefix(base)
        val mediaRequests = StandInServer.requests.filter { it.first == path }
        assertTrue(mediaRequests.isNotEmpty())
        // Every request for that media must carry the stream's referer, read from the recorded
        // headers.
        assertTrue(mediaRequests.all { it.second["referer"] == expected.referer })
    }

    @Test fun choosingAnotherQualitySwitchesTheCandidate() {
        openAnimeAndPlayEpisode()
        compose.onNodeWithContentDescription("Kualitas").performClick()
        waitForText("Pilihan Resolusi Video")
        // Waits for the server rows, whose SD entries contain "SD • ".
        waitFor("the servers") { compose.onAllNodesWithText("SD • ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Kept to check by identity that a new media item was loaded, not the old one resumed.
        val before = player()!!.currentMediaItem
        compose.onNodeWithText("480p SD").performClick()
        // The chip names the quality of the server that now plays, whose stream was loaded anew.
        waitFor("480p playing") {
            compose.onAllNodesWithText("480p").fetchSemanticsNodes().isNotEmpty() && player()?.isPlaying == true &&
                player()?.currentMediaItem !== before
        }
        // The quality sheet must close once a choice is made.
        assertEquals(0, compose.onAllNodesWithText("Pilihan Resolusi Video").fetchSemanticsNodes().size)
    }

    @Test fun aFailingServerFallsOverToTheNext() {
        // Every .mp4 file fails; the episode's HLS mirror still serves. (Episode 5, which no other test plays,
        // so the player's cache holds none of its media.)
        StandInServer.failPath("/media/.*\\.mp4")
        openAnimeAndPlayEpisode(4)
        // The playlist plays instead, with no retry view shown.
        assertTrue(playingUri()!!.endsWith("/index.m3u8"))
        assertEquals(0, compose.onAllNodesWithText("Coba Lagi").fetchSemanticsNodes().size)
    }

    @Test fun nextAndAutoNextMoveTheQueue() {
        openAnimeAndPlayEpisode()
        compose.onNodeWithContentDescription("Berikutnya").performClick()
        // Next moves the queue index to 1 and plays a URL for episode 2.
        waitFor("episode 2") { PlaybackQueue.currentIndex.value == 1 && playingUri()?.contains("-2") == true }
        // Episode 2 plays to its end, and the next one starts by itself.
        waitFor("episode 3") { PlaybackQueue.currentIndex.value == 2 && playingUri()?.contains("-3") == true }
        // The third episode's title must show as the current one.
        waitForText(episodes[2].title)
    }

    @Test fun leavingSavesProgressThatHistoryThenShows() {
        openAnimeAndPlayEpisode()
        // Waits for more than half a second of playback, so the saved position is clearly past
        // zero.
        waitFor("some progress") { (player()?.currentPosition ?: 0L) > 500L }
        player()!!.pause()
        // Read after pausing, so it is the position the save should hold.
        val position = player()!!.currentPosition
        // Leaving the player by back is what triggers the save.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("history") {
            runBlocking { AnindoApp.getInstance().repository.getRecentHistory().first() }.any { it.episodeUrl == episodes[0].url }
        }
        val saved = runBlocking { AnindoApp.getInstance().repository.getRecentHistory().first() }.first { it.episodeUrl == episodes[0].url }
        // Where it stopped, give or take the moment the pause takes to reach the playback thread.
        assertEquals(position.toDouble(), saved.playbackPositionMs.toDouble(), 250.0)
        // The row also keeps the anime's title for the history list.
        assertEquals(title.title, saved.animeTitle)
    }

    @Test fun aHistoryItemResumesAtItsPosition() {
        runBlocking {
            // A row saved through the repository at 1200 of 2000 ms into episode 3. The test
            // expects it to show on the start screen, from which it is opened.
            AnindoApp.getInstance().repository.saveEpisodeProgress(
                animeId = "", animeTitle = title.title, animePosterUrl = "", episodeUrl = episodes[2].url,
                episodeTitle = episodes[2].title, episodeNumber = "3", positionMs = 1_200L, durationMs = 2_000L
            )
        }
        startApp()
        waitForText(episodes[2].title)
        compose.onAllNodesWithText(episodes[2].title).onFirst().performClick()
        waitFor("playback") { playingUri() != null }
        assertTrue(playingUri()!!.contains("-3"))
        // Playback resumes at or past the saved 1200 ms.
        assertTrue(player()!!.currentPosition >= 1_200L)
    }

    @Test fun aDownloadWhoseFileIsGoneEndsInTheErrorView() {
        // The fallback finds no server for a file path: the error view says so, and the app carries on.
        runBlocking {
            // A COMPLETED row whose file path was never written to disk.
            anindo.database.downloadDao().insertDownload(DownloadEntity("gone", "", title.title, null, episodes[0].title,
                episodes[0].url, "", "720p", "COMPLETED", 100, File(anindo.filesDir, "downloads/gone.mp4").absolutePath))
        }
        startApp()
        waitForText("Koleksi")
        compose.onAllNodesWithText("Koleksi").onFirst().performClick()
        waitForText("Unduhan")
        compose.onNodeWithText("Unduhan").performClick()
        waitForText(episodes[0].title)
        compose.onNodeWithContentDescription("Putar").performClick()
        // The error view's retry button shows, and the app keeps running.
        waitForText("Coba Lagi")
    }

    /** The player's PiP buttons, as MainActivity's remote actions send them. */
    private fun pipAction(controlType: Int) = anindo.sendBroadcast(
        Intent(MainActivity.ACTION_PIP_CONTROL).setPackage(anindo.packageName).putExtra(MainActivity.EXTRA_CONTROL_TYPE, controlType)
    )

    @Test fun aDoubleTapOnTheVideoSeeksByTheSetInterval() {
        // The check below expects one double tap with this setting to move by 1000 ms, plus up to
        // 250 ms of drift.
        settings.setSeekInterval(1)
        openAnimeAndPlayEpisode()
        // Paused first, so the position only changes through the seek.
        player()!!.pause()
        val before = player()!!.currentPosition
        // The video's right half (it spans the width, 16:9, at the top)
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.9f, width * 9f / 32f)) }
        // (A pause takes effect on the playback thread a moment later, so the position read may still move a little.)
        waitFor("the seek") { player()!!.currentPosition - before in 1_000L..1_250L }
    }

    @Test fun theSpeedAndResizeChipsStartFromTheSettingsAndChangeThePlayer() {
        settings.setDefaultPlaybackSpeed(1.25f)
        // The check below expects resize mode 1 to show as RESIZE_MODE_ZOOM.
        settings.setDefaultResizeMode(1)
        openAnimeAndPlayEpisode()
        // The view must also keep the screen on while playing.
        assertEquals(listOf(1.25f, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, true),
            listOf(player()!!.playbackParameters.speed, scenario.playerView()!!.resizeMode, scenario.playerView()!!.keepScreenOn))
        // Tapping each chip advances it one step: 1.25x to 1.5x, and Zoom to fill.
        compose.onNodeWithText("1.25x").performClick()
        compose.onNodeWithText("Zoom").performClick()
        waitFor("1.5x, stretched") {
            player()!!.playbackParameters.speed == 1.5f && scenario.playerView()!!.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
    }

    @Test fun thePipButtonEntersPipWhoseActionsPauseAndResume() {
        openAnimeAndPlayEpisode()
        // Tapping the PiP button must put the activity in picture-in-picture mode.
        compose.onNodeWithContentDescription("PiP").performClick()
        // The system then reports the PiP window, which shows the video alone.
        scenario.onActivity { assertTrue(it.isInPictureInPictureMode); it.onPictureInPictureModeChanged(true, it.resources.configuration) }
        // The details section, with its synopsis heading, disappears in the PiP window.
        waitFor("the video alone") { compose.onAllNodesWithText("SINOPSIS CERITA").fetchSemanticsNodes().isEmpty() }
        // Sends the same broadcast the PiP window's pause action sends.
        pipAction(MainActivity.CONTROL_TYPE_PAUSE)
        waitFor("paused") { !player()!!.playWhenReady }
        pipAction(MainActivity.CONTROL_TYPE_PLAY)
        waitFor("playing again") { player()!!.isPlaying }
        // Expanded back to full screen: the system says so before the activity resumes, and playback goes on.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.onActivity { it.onPictureInPictureModeChanged(false, it.resources.configuration) }
        // Runs the main-thread work the mode change queued before playWhenReady is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player()!!.playWhenReady)
    }

    @Test fun aRetryOnTheSamePlayerGivesTheViewItsVideoBack() {
        openAnimeAndPlayEpisode()
        // Cast to ExoPlayer so its surfaceHolder field can be read by reflection.
        val exoPlayer = player() as ExoPlayer
        // The surface the view attached to the player.
        fun surface() = exoPlayer.javaClass.getDeclaredField("surfaceHolder").apply { isAccessible = true }.get(exoPlayer)
        assertNotNull(surface())
        runBlocking {
            // Calls retryPlayback directly with the player, its position, the current view, an int
            // state of 1 and the playing URL in compose state. The view's surface must still be
            // attached afterwards.
            retryPlayback(exoPlayer, exoPlayer.currentPosition, mutableStateOf(scenario.playerView()), mutableIntStateOf(1), mutableStateOf(playingUri()!!))
        }
        assertNotNull(surface())
    }

    @Test fun theBookmarkFlagFollowsOnlyTheAnimeObservedLast() {
        // A fresh view model, outside any screen.
        val viewModel = PlayerViewModel()
        val seen = mutableListOf<Boolean>()
        // Unconfined runs the collector at once on the emitting thread, so seen records every
        // emitted value.
        CoroutineScope(Dispatchers.Unconfined).launch { viewModel.isBookmarked.collect { seen += it } }
        viewModel.observeBookmark("anime-pertama")
        // Observing the second anime must drop the first one.
        viewModel.observeBookmark("anime-kedua")
        // Time for the flows to answer (the first anime's too, were it still observed).
        fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        settle()
        // Bookmarking the first anime must send no true, since only the second is observed.
        runBlocking { anindo.repository.toggleBookmark(Anime("Anime Pertama", "https://site.example/anime-pertama/", id = "anime-pertama")) }
        settle()
        // Only the initial false arrived.
        assertEquals(listOf(false), seen)
    }

    @Test fun screenOffPausesOnlyWithTheAutoPauseSetting() {
        // With auto-pause off, a screen-off broadcast leaves playback on.
        settings.setAutoPauseScreenOff(false)
        openAnimeAndPlayEpisode()
        anindo.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player()!!.playWhenReady)
        settings.setAutoPauseScreenOff(true)
        // Lets the changed setting reach the running screen before the second broadcast.
        compose.waitForIdle()
        anindo.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor("paused") { !player()!!.playWhenReady }
    }

    @Test fun aDownloadFromThePlayerEndsAsACompletedFileWithTheStandInsBytes() {
        // The WorkManager the app started with lives as long as the test process and, under Robolectric, never learns of
        // a network: the app's download manager is built anew over a test WorkManager, whose driver gives it one.
        WorkManagerTestInitHelper.initializeTestWorkManager(anindo)
        // Replaces the app's private downloadManager field by reflection with one built over the
        // test WorkManager.
        AnindoApp::class.java.getDeclaredField("downloadManager").apply { isAccessible = true }.set(anindo, AppDownloadManager(anindo))
        openAnimeAndPlayEpisode()
        compose.onNodeWithText("Unduh").performClick()
        // The download row for the first episode, or null until one exists.
        fun row() = runBlocking { anindo.database.downloadDao().getAllDownloads().first() }.singleOrNull { it.episodeUrl == episodes[0].url }
        // Work tagged with the row's id. The list stays empty until both the row and its work
        // exist.
        fun work() = WorkManager.getInstance(anindo).getWorkInfosByTag("download_${row()?.id}").get()
        waitFor("the queued download") { work().isNotEmpty() }
        // The test driver marks the work's constraints met, which lets it run.
        WorkManagerTestInitHelper.getTestDriver(anindo)!!.setAllConstraintsMet(work().single().id)
        waitFor("the completed download") { row()!!.status == "COMPLETED" }

        // Resolves the stream the download used, to know which media files it fetched.
        val stream = runBlocking { anindo.repository.resolveDownloadStream(episodes[0], "otakudesu")!! }
        // An HLS stream downloads as its two segments in order and an mp4 as the single file. The
        // expected bytes are those catalog files joined together.
        val media = if (stream.url.endsWith(".m3u8")) listOf("hls/seg0.ts", "hls/seg1.ts") else listOf("sample.mp4")
        assertEquals(100, row()!!.progress)
        assertArrayEquals(media.map { Catalog.file(it).readBytes() }.reduce { a, b -> a + b }, File(row()!!.localFilePath).readBytes())
    }

    @Test fun castingFromThePlayerLoadsItsStreamOnTheReceiver() {
        openAnimeAndPlayEpisode()
        val playing = playingUri()
        // Scrolls the list holding the bookmark button until the Cast button is in view.
        compose.onNode(hasScrollToIndexAction() and hasAnyChild(hasText("Simpan"))).performScrollToNode(hasText("Cast"))
        compose.onNodeWithText("Cast").performClick()
        compose.onNodeWithText(SimulatedReceiver.device.friendlyName).performClick()
        // The receiver's latest load must carry the URL the local player was playing.
        val media = SimulatedReceiver.loaded.last()
        assertEquals(playing, media.mediaInfo!!.contentUrl)
        // The connected label must show before the session is ended.
        waitForText("Terhubung")
        CastManager.disconnect()
    }

    @Test fun castingFromTheAnimesPageLoadsItsFirstEpisodesStream() {
        startApp()
        waitForText(title.title)
        compose.onAllNodesWithText(title.title).onFirst().performClick()
        // Casting from the anime page needs the episode list loaded first, since it sends the
        // first episode's stream.
        waitFor("the episode list") { PlaybackQueue.episodes.value.isNotEmpty() }
        compose.onNodeWithText("Cast").performClick()
        waitForText(SimulatedReceiver.device.friendlyName)
        compose.onNodeWithText(SimulatedReceiver.device.friendlyName).performClick()
        val expected = runBlocking { ProviderRegistry.resolveStream(episodes[0], "otakudesu")!! }
        assertEquals(expected.url, SimulatedReceiver.loaded.last().mediaInfo!!.contentUrl)
        CastManager.disconnect()
    }

    @Test fun finishingAnEpisodeWithAnAniListTokenUpdatesItsProgress() {
        settings.setAnilistAuth("anilist-token-raka", "RakaNonton")
        // Auto-next is off, so the first episode ends without the next one starting.
        settings.setAutoNextEpisode(false)
        openAnimeAndPlayEpisode()
        // The tracking host's list for the linked user must show this title at progress 1 with
        // status CURRENT.
        waitFor("the progress on AniList") { AniListHost.lists["RakaNonton"]?.get(title.slug) == ListEntry(1, "CURRENT") }
    }
}
