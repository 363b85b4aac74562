package com.telriro.anindo.ui.screens.player

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.AppLauncher
import com.telriro.anindo.MainActivity
import com.telriro.anindo.player
import com.telriro.anindo.startStandIn
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.provider.ProviderRegistry
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.Catalog
import stubs.server.StandInServer

/** The player route from the app's start, against the stand-in's otakudesu site and media. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PlayerScreenTest {
    private val title = Catalog.find("hoshizora-no-kishi")!!
    private lateinit var base: String
    private lateinit var episodes: List<Episode>
    private lateinit var scenario: ActivityScenario<MainActivity>

    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()

    @Before fun pointAtStandIn() = runBlocking(Dispatchers.IO) {
        base = startStandIn()
        // The feed and history other tests stored point at their own stand-in.
        AnindoApp.getInstance().database.clearAllTables()
        val otakudesu = ProviderRegistry.get("otakudesu")!!
        episodes = otakudesu.getEpisodes(otakudesu.search(title.title).first().url)
        PlaybackQueue.clear()
    }

    @After fun stopStandIn() = StandInServer.stop()

    private fun startApp() {
        scenario = app.launch()
    }

    private fun player(): Player? = scenario.player()

    /** Lets time pass (the player's clock is the main looper's) until [done], for at most [seconds]. */
    private fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun waitForText(text: String) =
        waitFor(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun playingUri(): String? = player()?.takeIf { it.isPlaying }?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** From the home feed: the anime's page in the player, then its episode [index] (the first by default). */
    private fun openAnimeAndPlayEpisode(index: Int = 0) {
        startApp()
        waitForText(title.title)
        compose.onAllNodesWithText(title.title).onFirst().performClick()
        waitForText(episodes[index].title)
        compose.onAllNodesWithText(episodes[index].title).onFirst().performClick()
        waitFor("playback") { playingUri() != null }
    }

    @Test fun tappingAnAnimeOpensItsPageWithTheStandInsEpisodes() {
        startApp()
        waitForText(title.title)
        compose.onAllNodesWithText(title.title).onFirst().performClick()
        waitForText("SINOPSIS CERITA")
        compose.onNodeWithText(title.synopsis).assertIsDisplayed()
        waitFor("the episode list") { PlaybackQueue.episodes.value.map { it.url } == episodes.map { it.url } }
        compose.onAllNodesWithText(episodes[0].title).onFirst().assertIsDisplayed()
        // The page waits for an episode: nothing plays yet.
        assertEquals(null, player()?.currentMediaItem)
    }

    @Test fun anEpisodePlaysTheStandInsStreamWithItsReferer() {
        openAnimeAndPlayEpisode()
        val expected = runBlocking { ProviderRegistry.resolveStream(episodes[0], "otakudesu")!! }
        assertEquals(expected.url, playingUri())
        val path = expected.url.removePrefix(base)
        val mediaRequests = StandInServer.requests.filter { it.first == path }
        assertTrue(mediaRequests.isNotEmpty())
        assertTrue(mediaRequests.all { it.second["referer"] == expected.referer })
    }

    @Test fun choosingAnotherQualitySwitchesTheCandidate() {
        openAnimeAndPlayEpisode()
        compose.onNodeWithContentDescription("Kualitas").performClick()
        waitForText("Pilihan Resolusi Video")
        waitFor("the servers") { compose.onAllNodesWithText("SD • ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val before = player()!!.currentMediaItem
        compose.onNodeWithText("480p SD").performClick()
        // The chip names the quality of the server that now plays, whose stream was loaded anew.
        waitFor("480p playing") {
            compose.onAllNodesWithText("480p").fetchSemanticsNodes().isNotEmpty() && player()?.isPlaying == true &&
                player()?.currentMediaItem !== before
        }
        assertEquals(0, compose.onAllNodesWithText("Pilihan Resolusi Video").fetchSemanticsNodes().size)
    }

    @Test fun aFailingServerFallsOverToTheNext() {
        // Every .mp4 file fails; the episode's HLS mirror still serves. (Episode 5, which no other test plays,
        // so the player's cache holds none of its media.)
        StandInServer.failPath("/media/.*\\.mp4")
        openAnimeAndPlayEpisode(4)
        assertTrue(playingUri()!!.endsWith("/index.m3u8"))
        assertEquals(0, compose.onAllNodesWithText("Coba Lagi").fetchSemanticsNodes().size)
    }

    @Test fun nextAndAutoNextMoveTheQueue() {
        openAnimeAndPlayEpisode()
        compose.onNodeWithContentDescription("Berikutnya").performClick()
        waitFor("episode 2") { PlaybackQueue.currentIndex.value == 1 && playingUri()?.contains("-2") == true }
        // Episode 2 plays to its end, and the next one starts by itself.
        waitFor("episode 3") { PlaybackQueue.currentIndex.value == 2 && playingUri()?.contains("-3") == true }
        waitForText(episodes[2].title)
    }

    @Test fun leavingSavesProgressThatHistoryThenShows() {
        openAnimeAndPlayEpisode()
        waitFor("some progress") { (player()?.currentPosition ?: 0L) > 500L }
        player()!!.pause()
        val position = player()!!.currentPosition
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("history") {
            runBlocking { AnindoApp.getInstance().repository.getRecentHistory().first() }.any { it.episodeUrl == episodes[0].url }
        }
        val saved = runBlocking { AnindoApp.getInstance().repository.getRecentHistory().first() }.first { it.episodeUrl == episodes[0].url }
        assertEquals(position, saved.playbackPositionMs)
        assertEquals(title.title, saved.animeTitle)
    }

    @Test fun aHistoryItemResumesAtItsPosition() {
        runBlocking {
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
        assertTrue(player()!!.currentPosition >= 1_200L)
    }
}
