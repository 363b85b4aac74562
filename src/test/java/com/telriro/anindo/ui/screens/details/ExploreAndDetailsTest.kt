/*
 * Drives the app from launch through the Explore search to an anime's page, with AppLauncher
 * starting the activity and the empty compose rule reading its nodes. Setup fetches the expected
 * anime and episodes straight from the provider, so the screen is compared with what the provider
 * itself returns. It also clears the database and PlaybackQueue, so earlier tests leave no state
 * behind. Actions that leave the app are checked through Robolectric's shadow of the application
 * and SimulatedReceiver's record of loaded media.
 */
package com.telriro.anindo.ui.screens.details

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.framework.SimulatedReceiver
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.AppLauncher
import com.telriro.anindo.core.cast.CastManager
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.startStandIn
import com.telriro.anindo.waitForText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.Catalog
import stubs.server.StandInServer

/** The Explore tab and the anime page it opens, from the app's start against the stand-in's sites. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ExploreAndDetailsTest {
    // Listed by otakudesu alone, so its search gives one result, and not in the home feed, whose
    // background work rewrites the rows of the titles it lists.
    private val title = Catalog.find("akai-tsuki-no-yoru")!!
    /**
     * Both are filled in setup from the provider and used as expected values by every test.
     */
    private lateinit var anime: Anime
    private lateinit var episodes: List<Episode>

    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()

    /**
     * The body runs on an IO thread, so the provider's network calls stay off the main looper that
     * Robolectric drives.
     */
    @Before fun standIn() = runBlocking(Dispatchers.IO) {
        startStandIn()
        // Progress and bookmarks other tests stored would change the page's buttons.
        AnindoApp.getInstance().database.clearAllTables()
        val otakudesu = ProviderRegistry.get("otakudesu")!!
        val url = otakudesu.search(title.title).first().url
        anime = otakudesu.getAnimeDetails(url)!!
        episodes = otakudesu.getEpisodes(url)
        PlaybackQueue.clear()
    }

    /**
     * Each test starts its own server through startStandIn, so each one stops it again.
     */
    @After fun stopStandIn() = StandInServer.stop()

    private fun explore(query: String) {
        // Every call launches the app anew, then types into the only node that accepts set-text
        // input.
        app.launch()
        compose.onNodeWithText("Jelajah").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(query)
    }

    private fun openAnimePage() {
        explore("tsuki")
        compose.waitForText(title.title)
        compose.onAllNodesWithText(title.title).onFirst().performClick()
        // Waits until every episode title is drawn, so a test starts with the whole list on
        // screen.
        episodes.forEach { compose.waitForText(it.title) }
    }

    /** Waits for [done], running what the main thread has queued (the screen's work after a resolve, the view model's). */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Exact text match (no substring), true when at least one node shows it.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Resolves the expected stream straight from the registry, to compare with what the screen
     * passes on. The !! fails the test when nothing resolves.
     */
    private fun stream(episode: Episode) = runBlocking { ProviderRegistry.resolveStream(episode, "otakudesu")!! }

    @Test fun exploreListsTheStandInsMatchesAndSaysWhenThereAreNone() {
        explore("kishi")
        // Found on both sites, and nothing else
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Hoshizora no Kishi").fetchSemanticsNodes().size == 2 }
        // The chosen title must not match this query.
        assertEquals(0, compose.onAllNodesWithText(title.title).fetchSemanticsNodes().size)

        // Replacing the query with one that matches nothing must bring up the no-results message
        // quoting it.
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        compose.waitForText("Tidak ada anime yang ditemukan untuk 'zzz'")
    }

    @Test fun theAnimePageShowsTheDetailsTogglesTheBookmarkAndPlays() {
        openAnimePage()
        compose.waitForText(title.synopsis)
        // Reads the stored bookmark URLs from the first emission of the repository's flow.
        val bookmarked = { runBlocking { AnindoApp.getInstance().repository.getBookmarkedAnime().first() }.map { it.url } }
        // Tapping the button labelled Simpan bookmarks the anime, and its description then turns
        // to Tersimpan, which removes the bookmark again.
        compose.onNodeWithContentDescription("Simpan").performClick()
        // Room tells the page after the row is written: wait for the bar to show it too
        waitFor { bookmarked() == listOf(anime.url) && compose.onAllNodesWithContentDescription("Tersimpan").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Tersimpan").performClick()
        waitFor { bookmarked().isEmpty() }

        compose.onNodeWithText("Putar Episode 1").performClick()
        // The player's page, playing the first episode with the anime's episodes queued
        waitFor { shows("SINOPSIS CERITA") }
        // The queue holds all of the anime's episodes in provider order and points at the first
        // one.
        assertEquals(episodes.map { it.url }, PlaybackQueue.episodes.value.map { it.url })
        assertEquals(episodes[0].url, PlaybackQueue.currentEpisode?.url)
    }

    @Test fun anEpisodeOpensInAnotherAppAndCastsToTheReceiver() {
        openAnimePage()
        val expected = stream(episodes[0])
        // Every episode row has this button, and [0] takes the first episode's.
        compose.onAllNodesWithContentDescription("Open in VLC")[0].performClick()
        var intent: Intent? = null
        waitFor {
            val started = shadowOf(ApplicationProvider.getApplicationContext<Application>())
            // Drains the started-activity list until a VIEW intent shows up, skipping any other
            // activity started before it.
            intent = generateSequence { started.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            intent != null
        }
        assertEquals(expected.url, intent!!.data.toString())
        // The headers extra is a flat name-then-value array. The referer falls back to the episode
        // URL when the stream carries none.
        assertEquals(listOf("Referer", expected.referer ?: episodes[0].url), intent!!.getStringArrayExtra("headers")!!.toList())

        // Cleared so that single() below sees only this test's load.
        SimulatedReceiver.loaded.clear()
        compose.onAllNodesWithContentDescription("Cast to TV")[0].performClick()
        // The device chooser lists the simulated receiver by its friendly name.
        waitFor { shows(SimulatedReceiver.device.friendlyName) }
        compose.onNodeWithText(SimulatedReceiver.device.friendlyName).performClick()
        // Exactly one load must reach the receiver. Its title is the anime's clean title, a dash
        // and the episode title, and the poster is its only image.
        val media = SimulatedReceiver.loaded.single().mediaInfo!!
        assertEquals(
            listOf(expected.url, "${anime.cleanTitle} - ${episodes[0].title}", listOf(anime.normalizedPosterUrl)),
            listOf(media.contentUrl, media.metadata!!.getString("title"), media.metadata!!.images)
        )
        // Ends the cast session so it does not carry into later tests.
        CastManager.disconnect()
    }
}
