/*
 * Exercises the library's bookmark, history and download tabs from app start. Rows are seeded
 * straight into the database, repository and download manager, then the test checks what the
 * screen lists and what its taps do to the player, storage and WorkManager. One activity scenario
 * is launched per test and reused by openLibrary. back() returns from the player so the same test
 * can go on in the library. Setup clears all tables and PlaybackQueue and loads two anime and one
 * episode list from the provider as expected values.
 */
package com.telriro.anindo.ui.screens.library

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.AppLauncher
import com.telriro.anindo.MainActivity
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.player.PlaybackQueue
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.player
import com.telriro.anindo.startStandIn
import com.telriro.anindo.waitForText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.Catalog
import stubs.server.MediaHost
import stubs.server.StandInServer

/** The library (bottom bar "Koleksi") from the app's start: bookmarks, history and downloads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class LibraryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()

    /**
     * A getter, so each use reads the current application instance.
     */
    private val anindo get() = AnindoApp.getInstance()
    private lateinit var base: String
    private lateinit var watched: Anime
    private lateinit var planned: Anime
    private lateinit var episodes: List<Episode>
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun pointAtStandIn() = runBlocking(Dispatchers.IO) {
        // startStandIn returns the server's base URL, which builds media URLs for the download
        // test.
        base = startStandIn()
        anindo.database.clearAllTables()
        val otakudesu = ProviderRegistry.get("otakudesu")!!
        watched = otakudesu.search("Hoshizora no Kishi").first()
        planned = otakudesu.search("Kaze no Tabibito").first()
        episodes = otakudesu.getEpisodes(watched.url)
        PlaybackQueue.clear()
    }

    @After fun stopStandIn() = StandInServer.stop()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Starts the app and opens the library's [tab]. */
    private fun openLibrary(tab: String? = null) {
        // Launches only on the first call. Later calls reuse the running activity, for example
        // after back() from the player.
        if (!::scenario.isInitialized) scenario = app.launch()
        compose.waitForText("Koleksi")
        // The label may match more than one node, and the first is tapped.
        compose.onAllNodesWithText("Koleksi").onFirst().performClick()
        compose.waitForText("Riwayat")
        // Without a tab the library's default view stays selected, which holds the bookmarks.
        tab?.let { compose.onNodeWithText(it).performClick() }
    }

    /**
     * Presses back through the activity's dispatcher, leaving the player for the library below it.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * A history row for the watched anime with fixed numbers. Only the key URL and watchedAt vary,
     * and watchedAt sets the history order.
     */
    private fun progress(episode: Episode, watchedAt: Long, url: String = episode.url) = EpisodeProgressEntity(
        url, watched.computedId, watched.title, "", episode.title, "${episode.epNum}", 300L, 1_000L, false, watchedAt
    )

    @Test fun aBookmarkShowsUnderItsCategoryAndOpensThePlayer() {
        runBlocking {
            // Both anime are bookmarked, but only the watched one has a progress row. The test
            // expects that row to put it in the watching category, leaving the other in the
            // planned one.
            anindo.repository.toggleBookmark(watched)
            anindo.repository.toggleBookmark(planned)
            anindo.database.episodeProgressDao().upsertProgress(progress(episodes[0], 1_000L))
        }
        openLibrary()
        compose.waitForText(planned.cleanTitle)
        compose.onNodeWithText("Sedang Ditonton (1)").performClick()
        // Picking a category filters the grid, so the planned anime drops out.
        compose.waitUntil(10_000) { !shows(planned.cleanTitle) }
        compose.onNodeWithText("Rencana Ditonton (1)").assertExists()

        compose.onNodeWithText(watched.cleanTitle).performClick()
        compose.waitForText("SINOPSIS CERITA")
        // Opening the bookmark goes to the player page, which must queue the anime's full episode
        // list.
        compose.waitUntil(20_000) { PlaybackQueue.episodes.value.map { it.url } == episodes.map { it.url } }
    }

    @Test fun historyListsNewestFirstResumesDeletesASelectionAndClearsAll() {
        val dao = anindo.database.episodeProgressDao()
        runBlocking {
            // watchedAt is 1000, 2000 and 3000 for the first three episodes, so the third is the
            // newest.
            episodes.take(3).forEachIndexed { i, episode -> dao.upsertProgress(progress(episode, 1_000L * (i + 1))) }
            // A row keyed by a stream URL, which the library cleans up when it opens
            dao.upsertProgress(progress(episodes[3], 5_000L, url = "https://bucket.r2.cloudflarestorage.com/ep4.mp4?X-Amz-Signature=1"))
        }
        fun stored() = runBlocking { anindo.repository.getRecentHistory().first() }.map { it.episodeUrl }

        openLibrary("Riwayat")
        compose.waitForText(episodes[0].title)
        // Top edges of the three rows. Descending order means the first episode sits lowest and
        // the newest sits at the top.
        val tops = episodes.take(3).map { compose.onNodeWithText(it.title).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sortedDescending(), tops)
        // Storage must end up with the three URLs, newest first. The row keyed by a stream URL
        // must be gone once the library has opened.
        compose.waitUntil(10_000) { stored() == episodes.take(3).reversed().map { it.url } }

        // A tap resumes the episode in the player.
        compose.onNodeWithText(episodes[1].title).performClick()
        // A tap on a history row must load the second episode's media file into the player.
        compose.waitUntil(20_000) { scenario.player()?.currentMediaItem != null }
        assertTrue(scenario.player()!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/hoshizora-no-kishi-2.mp4"))
        back()

        openLibrary("Riwayat")
        compose.waitForText("Pilih")
        // In selection mode, tapping rows marks them, and the delete button counts them: two here.
        compose.onNodeWithText("Pilih").performClick()
        compose.onNodeWithText(episodes[0].title).performClick()
        compose.onNodeWithText(episodes[2].title).performClick()
        compose.onNodeWithText("Hapus (2)").performClick()
        compose.onNodeWithText("Ya").performClick()
        // Only the unselected second episode remains, both in storage and on screen.
        compose.waitUntil(10_000) { stored() == listOf(episodes[1].url) }
        compose.waitUntil(10_000) { !shows(episodes[0].title) && !shows(episodes[2].title) }

        // Clearing all asks for confirmation first. Afterwards the empty-history message shows and
        // storage is empty.
        compose.onNodeWithContentDescription("Hapus semua riwayat").performClick()
        compose.onNodeWithText("Hapus Semua").performClick()
        compose.waitForText("Belum ada riwayat tontonan")
        assertEquals(emptyList<String>(), stored())
    }

    @Test fun aCompletedDownloadPlaysAndIsDeletedWhileCancellingAQueuedOneStopsItsWork() {
        // A finished file in the app's downloads folder. mkdirs creates the folder when it is not
        // there yet.
        val file = File(anindo.filesDir, "downloads/judul_ep1.mp4").apply { parentFile!!.mkdirs() }
        // The catalog's sample video gives the file real content for the player to open.
        Catalog.file("sample.mp4").copyTo(file, overwrite = true)
        val downloads = anindo.database.downloadDao()
        // One row is inserted directly as COMPLETED at 100 with the file's path. The other is
        // queued through the download manager, whose returned id tags its work.
        val queuedId = runBlocking {
            downloads.insertDownload(DownloadEntity("lib-done", watched.computedId, watched.title, null, episodes[0].title,
                episodes[0].url, "", "720p", "COMPLETED", 100, file.absolutePath))
            anindo.downloadManager.enqueueDownload(watched.computedId, watched.title, null, episodes[1].title, episodes[1].url,
                MediaHost.mp4(base, "hoshizora-no-kishi", 2))
        }
        val workManager = WorkManager.getInstance(anindo)
        // Blocks on the WorkManager future, and single() requires exactly one request under that
        // tag.
        fun work() = workManager.getWorkInfosByTag("download_$queuedId").get().single().state

        openLibrary("Unduhan")
        compose.waitForText(episodes[1].title)
        // The queued work has not started yet when the row appears.
        assertEquals(WorkInfo.State.ENQUEUED, work())
        compose.onNodeWithContentDescription("Batalkan unduhan").performClick()
        compose.waitUntil(10_000) { work() == WorkInfo.State.CANCELLED }
        // Its worker never ran, so the row itself says so, with no cancel button left
        compose.waitForText("720p • Dibatalkan")
        // The cancel button disappears along with the cancelled state.
        assertEquals(0, compose.onAllNodesWithContentDescription("Batalkan unduhan").fetchSemanticsNodes().size)

        compose.onNodeWithContentDescription("Putar").performClick()
        // The completed row's play button must load the local file's URI into the player.
        compose.waitUntil(20_000) { scenario.player()?.currentMediaItem?.localConfiguration?.uri == Uri.fromFile(file) }
        back()

        openLibrary("Unduhan")
        compose.waitForText(episodes[0].title)
        // The first delete button must be the completed row's, since the test then expects that
        // row removed and its file deleted with it.
        compose.onAllNodesWithContentDescription("Hapus unduhan").onFirst().performClick()
        compose.waitUntil(10_000) { runBlocking { downloads.getAllDownloads().first() }.none { it.id == "lib-done" } }
        assertFalse(file.exists())
    }
}
