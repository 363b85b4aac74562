/*
 * Tests AnimeRepository with the app's Room database and providers aimed at StandInServer through
 * the host override. One server runs for the whole class on a free port. Before each test the
 * tables are cleared, the server reset, the override set to its base URL and DynamicScraperRules
 * refreshed by force, so every test starts from the same stored and served state. Feeds are
 * collected to their end with toList, and checks on details the repository writes later poll
 * through eventually.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.DynamicScraperRules
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Catalog
import stubs.server.StandInServer

/** AnimeRepository as AnindoApp builds it, on the app's database, against the stand-in sites. */
@RunWith(RobolectricTestRunner::class)
class AnimeRepositoryTest {
    companion object {
        private lateinit var base: String

        /**
         * port = 0 lets the system pick a free port; start returns the base URL every test builds
         * on.
         */
        @BeforeClass @JvmStatic fun startStandIn() { base = StandInServer.start(port = 0) }

        @AfterClass @JvmStatic fun stopStandIn() = StandInServer.stop()
    }

    /**
     * Getters, so each access reads whatever AnindoApp holds at that moment.
     */
    private val repo get() = AnindoApp.getInstance().repository
    private val dao get() = AnindoApp.getInstance().database.animeDao()

    @Before fun loadRules() = runBlocking {
        // What other tests stored stays out of each test's way.
        withContext(Dispatchers.IO) { AnindoApp.getInstance().database.clearAllTables() }
        StandInServer.reset()
        AnindoApp.getInstance().settingsManager.setHostOverride(base)
        // Forced after the override is set, so the refresh runs with the override in place.
        DynamicScraperRules.refreshRules(force = true)
    }

    /**
     * The expected titles of one site's list, taken from Catalog and split by each entry's ongoing
     * flag.
     */
    private fun titlesOn(site: String, ongoing: Boolean) = Catalog.on(site).filter { it.ongoing == ongoing }.map { it.title }.toSet()

    /**
     * A plain cast, so a Loading or Error where Success is expected fails the test with a
     * ClassCastException.
     */
    private fun <T> Resource<T>.data() = (this as Resource.Success).data

    /** Waits for the background enrichment, which goes on after the feed's flow has ended. */
    private suspend fun eventually(check: suspend () -> Boolean) =
        assertTrue(withTimeoutOrNull(20_000) { while (!check()) delay(50); true } == true)

    /** Stores a provider's list rows as a first feed load does, before their details are known. */
    private suspend fun storeListed(site: String) =
        ProviderRegistry.get(site)!!.getOngoing(1).also { list -> dao.upsertAnimeList(list.map { AnimeEntity.fromAnime(it) }) }

    @Test fun ongoingFeedShowsTheCacheThenTheProvidersListFallsBackAndKeepsBookmarks() = runBlocking {
        val stored = Anime("Anime Tersimpan", "$base/otakudesu/anime/anime-tersimpan/", provider = "otakudesu", status = "Ongoing")
        dao.upsertAnime(AnimeEntity.fromAnime(stored))
        // The first listed row is bookmarked while its rating is still N/A, so the enrichment has
        // to fill it without dropping the bookmark.
        val bookmarked = storeListed("otakudesu").first()
        repo.toggleBookmark(bookmarked)

        // The first emission must already hold the stored row; the last must equal otakudesu's
        // ongoing titles.
        val emitted = repo.getOngoingAnime().toList()
        assertTrue(stored.url in emitted.first().data().map { it.url })
        assertEquals(titlesOn("otakudesu", ongoing = true), emitted.last().data().map { it.title }.toSet())
        // The enrichment fills the bookmarked row's details and leaves its bookmark on, until it is toggled off.
        eventually { dao.getAnimeByUrl(bookmarked.url)!!.rating != "N/A" }
        assertTrue(repo.isBookmarked(bookmarked.computedId).first())
        assertTrue(bookmarked.url in repo.getBookmarkedAnime().first().map { it.url })
        // A second toggle clears the bookmark in both the flag and the bookmarked list.
        repo.toggleBookmark(bookmarked)
        assertFalse(repo.isBookmarked(bookmarked.computedId).first())
        assertFalse(bookmarked.url in repo.getBookmarkedAnime().first().map { it.url })

        // With the primary site down the list, and a further page, come from the next provider, which fills their details.
        StandInServer.setDown("otakudesu")
        // Bare list rows with N/A ratings, so the polling below tells when the enrichment has
        // reached them.
        val fallback = storeListed("samehadaku")
        assertEquals(titlesOn("samehadaku", ongoing = true), repo.getOngoingAnime(forceRefresh = true).toList().last().data().map { it.title }.toSet())
        eventually { fallback.all { dao.getAnimeByUrl(it.url)!!.rating != "N/A" } }
        // The list rows are stored again before the further page is fetched, so the wait after it
        // looks at rows fetchMoreOngoing has to enrich.
        storeListed("samehadaku")
        assertEquals(fallback, repo.fetchMoreOngoing(1))
        eventually { fallback.all { dao.getAnimeByUrl(it.url)!!.rating != "N/A" } }
    }

    @Test fun ongoingFeedSaysWhenNoSiteAnswersThoughOtherAnimeAreStored() = runBlocking {
        // Stored: a finished anime only. With every site down, the feed ends in its error rather than loading on.
        dao.upsertAnime(AnimeEntity.fromAnime(Anime("Yume no Shiro", "$base/otakudesu/anime/yume-no-shiro/", status = "Completed"), isBookmarked = true))
        ProviderRegistry.all().forEach { StandInServer.setDown(it.name) }
        // Only a Completed row is stored, and the feed must still end in Resource.Error rather
        // than a Success built from it.
        assertTrue(repo.getOngoingAnime().toList().last() is Resource.Error)
    }

    @Test fun completedFeedComesFromTheFirstProvider() = runBlocking {
        assertEquals(titlesOn("otakudesu", ongoing = false), repo.getCompletedAnime().toList().last().data().map { it.title }.toSet())
    }

    @Test fun searchSpansTheProvidersAndSaysWhenNothingIsFound() = runBlocking {
        // The query matches a title on both sites, and the results keep provider order, otakudesu
        // first.
        val found = repo.searchAnime("kishi").toList()
        assertEquals(Resource.Loading, found.first())
        assertEquals(listOf("otakudesu", "samehadaku"), found.last().data().map { it.provider })
        // No match ends the flow in an Error whose message quotes the query.
        assertEquals("Tidak ada anime yang ditemukan untuk 'zzz'", (repo.searchAnime("zzz").toList().last() as Resource.Error).message)
    }

    @Test fun detailsComeWithTheirEpisodesAndAreStored() = runBlocking {
        val url = "$base/otakudesu/anime/neko-cafe-monogatari/"
        // A bookmarked anime whose title holds this one's is another anime, and keeps its bookmark to itself.
        dao.upsertAnime(AnimeEntity.fromAnime(Anime("Neko Cafe Monogatari Special", "$base/otakudesu/anime/neko-cafe-special/"), isBookmarked = true))
        val (anime, episodes) = repo.getAnimeDetails(url, "otakudesu", "").toList().last().data()
        assertEquals("Neko Cafe Monogatari" to 10, anime!!.cleanTitle to episodes.size)
        // With an empty id, getCachedAnime finds the stored row by URL with the fetched rating.
        assertEquals(anime.rating, repo.getCachedAnime("", url)!!.rating)
        assertFalse(dao.getAnimeByUrl(url)!!.isBookmarked)
    }

    @Test fun progressIsSavedListedNewestFirstAndDeleted() = runBlocking {
        val urls = (1..2).map { "$base/otakudesu/uji-progres-episode-$it/" }
        repo.saveEpisodeProgress("uji-progres", "Uji Progres", "", urls[0], "Episode 1", "1", 1_000L, 1_000L)
        // Gives the second save a later time, so it sorts first.
        delay(5)
        repo.saveEpisodeProgress("uji-progres", "Uji Progres", "", urls[1], "Episode 2", "2", 400L, 1_000L)

        val mine = repo.getRecentHistory().first().filter { it.animeId == "uji-progres" }
        assertEquals(urls.reversed() to listOf(false, true), mine.map { it.episodeUrl } to mine.map { it.isCompleted })
        val progress = repo.observeWatchProgressMap().first()["uji-progres"]!!
        // 1_000/1_000 + 400/1_000 = 1.4; only the first episode counts as completed, of two
        // watched.
        assertEquals(1.4f, progress.watchedFractionSum, 0.001f)
        assertEquals(1 to 2, progress.completedCount to progress.totalWatchedCount)

        repo.deleteHistory(urls[0])
        repo.deleteHistoryList(listOf(urls[1]))
        assertTrue(repo.getRecentHistory().first().none { it.animeId == "uji-progres" })
    }

    @Test fun downloadTakesTheEpisodesProvidersFileElseAnotherProvidersOne() = runBlocking {
        val episode = ProviderRegistry.get("otakudesu")!!.getEpisodes("$base/otakudesu/anime/hoshizora-no-kishi/")[0]
        val own = repo.resolveDownloadStream(episode, "otakudesu")!!
        // With its provider up, the stream comes from that provider, with the provider's base URL
        // as referer.
        assertEquals("$base/media/hoshizora-no-kishi-1.mp4" to "$base/otakudesu/", own.url to own.referer)
        StandInServer.setDown("otakudesu")
        // With otakudesu down and an empty provider name, another provider gives the same file and
        // the referer is empty.
        val other = repo.resolveDownloadStream(episode, "")!!
        assertEquals("$base/media/hoshizora-no-kishi-1.mp4" to "", other.url to other.referer)
    }

    @Test fun weeklyScheduleComesFromTheProviderThatServesOne() = runBlocking {
        // otakudesu serves none; samehadaku spreads its ongoing list over the week.
        val first = Anime("Hoshizora no Kishi", "$base/samehadaku/anime/hoshizora-no-kishi/", provider = "samehadaku")
        dao.upsertAnime(AnimeEntity.fromAnime(first, isBookmarked = true))
        // Samehadaku's ongoing titles, one per day from Senin in list order.
        val week = repo.observeWeeklySchedule(forceRefresh = false).first()
        assertEquals(
            listOf("Senin" to "Hoshizora no Kishi", "Selasa" to "Neko Cafe Monogatari", "Rabu" to "Tetsu no Ryuu"),
            week.flatMap { day -> day.animeList.map { day.day to it.title } }
        )
        // The enrichment fills the stored row's poster and leaves its bookmark on.
        eventually { dao.getAnimeByUrl(first.url)!!.posterUrl.isNotBlank() }
        assertTrue(dao.getAnimeByUrl(first.url)!!.isBookmarked)
    }
}
