/*
 * Exercises the Room DAOs of AppDatabase on an in-memory database: watch progress ordering,
 * derived fields and cleanup, anime bookmarks and lookups, and download rows. Each test writes
 * through one DAO and reads back through the queries the app uses, so both the SQL and the entity
 * mappings are checked.
 */
package com.telriro.anindo.core.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppDatabaseTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own empty in-memory
     * database, closed after it.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()

    @After fun close() = db.close()

    /**
     * Only the URL and the last argument, the time that orders history, vary; 600_000 of 1_200_000
     * gives the half progress checked below.
     */
    private fun progress(url: String, at: Long) = EpisodeProgressEntity(
        url, "a1", "Frieren Sub Indo", "//img.example/p.jpg", "Episode 1", "1", 600_000L, 1_200_000L, false, at
    )

    @Test fun historyIsSavedNewestFirstDeletedAndCleanedOfStreamUrls() = runBlocking {
        val dao = db.episodeProgressDao()
        dao.upsertProgress(progress("https://site.example/ep-1", 1))
        dao.upsertProgress(progress("https://site.example/ep-2", 3))
        dao.upsertProgress(progress("https://site.example/ep-3", 2))
        dao.upsertProgress(progress("https://bucket.r2.cloudflarestorage.com/v.mp4?X-Amz-Signature=x", 4))
        // Upserting ep-1 again with time 5 replaces its row instead of adding one and moves it to
        // the front, so the expected order is times 5, 4, 3, 2.
        dao.upsertProgress(progress("https://site.example/ep-1", 5))

        assertEquals(
            listOf("https://site.example/ep-1", "https://bucket.r2.cloudflarestorage.com/v.mp4?X-Amz-Signature=x",
                "https://site.example/ep-2", "https://site.example/ep-3"),
            dao.observeRecentHistory().first().map { it.episodeUrl }
        )
        // Derived values: 600_000 / 1_200_000 = 0.5, the title without its Sub Indo suffix, and
        // https: put before the scheme-relative poster URL.
        val saved = dao.getProgress("https://site.example/ep-1")!!
        assertEquals(0.5f, saved.progressPercent)
        assertEquals("Frieren", saved.cleanAnimeTitle)
        assertEquals("https://img.example/p.jpg", saved.normalizedPosterUrl)

        // After the cleanup and deleting ep-2 and ep-3 only ep-1 remains, so the cleanup is what
        // removes the signed storage URL.
        dao.cleanupCorruptedStreamHistory()
        dao.deleteProgressList(listOf("https://site.example/ep-2", "https://site.example/ep-3"))
        assertEquals(listOf("https://site.example/ep-1"), dao.getAllProgressList().map { it.episodeUrl })
    }

    @Test fun bookmarksAreStoredAndFoundAsTheRepositoryAndBackupReadThem() = runBlocking {
        val dao = db.animeDao()
        val bookmarked = Anime(title = "Frieren", url = "https://site.example/anime/frieren", genres = listOf("Fantasy", "Drama"))
        dao.upsertAnime(AnimeEntity.fromAnime(bookmarked, isBookmarked = true))
        dao.upsertAnimeList(listOf(AnimeEntity.fromAnime(Anime(title = "Dandadan", url = "https://site.example/anime/dandadan"))))

        // Only the bookmarked row is returned, and toAnime gives it the computed id plus defaults
        // for fields never set: empty strings and N/A for rating.
        assertEquals(listOf(bookmarked.copy(id = bookmarked.computedId, posterUrl = "", rating = "N/A", type = "", status = "", synopsis = "")),
            dao.getBookmarkedAnimeList().map { it.toAnime() })
        assertEquals(listOf("Frieren"), dao.observeBookmarkedAnime().first().map { it.title })
        assertTrue(dao.observeAnimeById(bookmarked.computedId).first()!!.isBookmarked)
        // The caller supplies the % wildcards, and the lowercase pattern still finds Dandadan.
        assertEquals("Dandadan", dao.findAnimeByTitle("%danda%")?.title)
        assertEquals(2, dao.getAllAnime().size)
        assertNull(dao.getAnimeByUrl("https://site.example/anime/none"))
    }

    @Test fun downloadsAreListedAndDeleted() = runBlocking {
        val dao = db.downloadDao()
        dao.insertDownload(DownloadEntity("d1", "a1", "Frieren", null, "Episode 1", "https://site.example/ep-1", "https://cdn.example/1.mp4", "720p", "QUEUED", 0))
        // A null banner URL is read back as null.
        assertEquals(listOf("d1" to null), dao.getAllDownloads().first().map { it.id to it.animeBannerUrl })
        dao.deleteDownload("d1")
        assertEquals(emptyList<DownloadEntity>(), dao.getAllDownloads().first())
    }
}
