/*
 * Runs both providers through ProviderRegistry against the local StandInServer, whose Catalog
 * supplies the expected titles, episodes, genres and page size. checkProvider walks one provider
 * from its listing pages through search and details to episode streams. It fetches every resolved
 * stream with assertServed to prove the server answers with video. The remaining tests use the
 * server's failure switches (failPath, setDown, moveSite) to check fallbacks, timeouts and domain
 * refresh. StandInTest resets those switches and the host override before each test, so a test may
 * break the server freely without affecting the next one.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.network.NetworkClient
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Catalog
import stubs.server.StandInServer

/** The otakudesu and samehadaku providers as ProviderRegistry joins them, against the stand-in sites. */
@RunWith(RobolectricTestRunner::class)
class ProviderRegistryTest : StandInTest() {
    /** A stream URL is served by the stand-in, directly or (outside hosts) through the host override's mapping. */
    private fun assertServed(url: String) {
        val local = if (url.startsWith(base)) url else "$base/" + url.substringAfter("://")
        NetworkClient.client.newCall(Request.Builder().url(local).build()).execute().use {
            // Passes only on a 2xx answer whose Content-Type is a video type or an HLS playlist. A
            // missing header fails through the !! before the assertion message is built.
            assertTrue("$url: ${it.code}", it.isSuccessful && it.header("Content-Type")!!.matches(Regex("video/.*|application/vnd.apple.mpegurl")))
        }
    }

    /** Lists, search, details, episodes and streams of [name], checked against the stand-in's catalog. */
    private fun checkProvider(name: String) = runBlocking {
        val provider = ProviderRegistry.get(name)!!
        val titles = Catalog.on(name)
        val ongoing = titles.filter { it.ongoing }.map { it.title }
        val page1 = provider.getOngoing(1)
        // The first page holds a full Catalog.pageSize, or every ongoing title when there are
        // fewer than that.
        assertEquals(minOf(ongoing.size, Catalog.pageSize), page1.size)
        // Pages 1 to 3 together must cover the ongoing titles. They are compared as sets, so order
        // and repeats across pages do not matter, and the catalog must fit in three pages.
        assertEquals(ongoing.toSet(), (page1 + provider.getOngoing(2) + provider.getOngoing(3)).map { it.title }.toSet())
        assertEquals(titles.filter { !it.ongoing }.map { it.title }.toSet(), provider.getCompleted(1).map { it.title }.toSet())

        val found = provider.search("kishi")
        // A single word from the title must give exactly one result, compared by cleanTitle. An
        // unknown query must give an empty list rather than throw.
        assertEquals(listOf("Hoshizora no Kishi"), found.map { it.cleanTitle })
        assertEquals(emptyList<Any>(), provider.search("judul yang tidak ada"))

        val title = Catalog.find("hoshizora-no-kishi")!!
        val detail = provider.getAnimeDetails(found[0].url)!!
        assertEquals(listOf(title.title, "Ongoing", title.genres, "8.1", "2025"),
            listOf(detail.cleanTitle, detail.cleanStatus, detail.genres, detail.cleanRating, detail.year))
        val episodes = provider.getEpisodes(found[0].url)
        assertEquals((1..title.episodes).map { it.toFloat() }, episodes.map { it.epNum })
        // Details fetched from an episode URL must carry the same episode list as the anime page.
        assertEquals(episodes, provider.getAnimeDetail(episodes[2].url).getOrThrow().episodes)
        // The episode URL alone must map back to the provider being checked.
        assertEquals(name, ProviderRegistry.detectProviderName(episodes[2].url))

        val candidates = provider.extractStreams(episodes[2])
        // Every one of at least four candidates must resolve to a non-null stream that the server
        // answers with video.
        assertTrue(candidates.size >= 4)
        for (candidate in candidates) assertServed(candidate.resolve()!!.url)
    }

    @Test fun otakudesuListsSearchesAndPlays() {
        checkProvider("otakudesu")
        // Its candidates come ranked: Filedon 720p first, the default player last.
        val episode = runBlocking { ProviderRegistry.get("otakudesu")!!.getEpisodes("$base/otakudesu/anime/kaze-no-tabibito/") }[0]
        val servers = runBlocking { ProviderRegistry.extractStreamCandidates(episode, "otakudesu") }.map { it.server }
        assertEquals(listOf("Filedon 720p", "Desustream"), listOf(servers.first(), servers.last()))
        // The player's lookup by episode URL alone finds the provider and the first stream that plays.
        assertServed(runBlocking { ProviderRegistry.resolveStreamForEpisodeUrl(episode.url, episode.title, null) }.url)
    }

    @Test fun samehadakuListsSearchesAndPlays() = checkProvider("samehadaku")

    @Test fun samehadakusLaterPageThatFailsIsNotItsFirstPageAgain() = runBlocking {
        StandInServer.failPath("/samehadaku/anime-terbaru/page/.*")
        // A failing later page may either throw or return empty, but must never repeat page 1.
        // runCatching maps a throw to an empty list, so both outcomes pass.
        assertTrue(runCatching { ProviderRegistry.get("samehadaku")!!.getOngoing(2) }.getOrDefault(emptyList()).isEmpty())
    }

    @Test fun aFileHostThatNeverAnswersTimesOut() {
        // It takes the connection and sends nothing back.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val lookup = Executors.newSingleThreadExecutor().submit<String?> {
                // The call runs on its own thread with a 1-second timeout. A hang then surfaces as
                // a TimeoutException from get instead of blocking the whole test run.
                runBlocking { SamehadakuProvider().curlRedirect("http://127.0.0.1:${silent.localPort}/file/1", timeoutSec = 1) }
            }
            // The lookup must end with null, not an exception, well inside ten seconds.
            assertNull(lookup.get(10, TimeUnit.SECONDS))
        }
    }

    @Test fun searchAllMergesProvidersAndSkipsOneThatIsDown() = runBlocking {
        // One merged entry per provider that matched, in the registry's provider order.
        assertEquals(listOf("otakudesu", "samehadaku"), ProviderRegistry.searchAll("ririka").map { it.provider })
        StandInServer.setDown("otakudesu")
        // Once one provider is down, its failure is dropped and the other provider's result still
        // comes back.
        assertEquals(listOf("samehadaku"), ProviderRegistry.searchAll("ririka").map { it.provider })
    }

    @Test fun episodesAndStreamsComeFromAnotherProviderWhenOneFails() = runBlocking {
        StandInServer.setDown("otakudesu")
        // The page that lists the servers fails: no stream, rather than an error the caller never catches.
        assertNull(ProviderRegistry.resolveStream(Episode("Ep 4", url = "$base/otakudesu/episode/neko-cafe-monogatari-episode-4-sub-indo/"), "otakudesu"))
        // The title is searched on the providers other than the failed one. The other provider
        // must answer with all ten of its episodes.
        val (provider, episodes) = ProviderRegistry.findCrossProviderEpisodes("Neko Cafe Monogatari", "otakudesu")
        assertEquals("samehadaku" to 10, provider to episodes.size)
        // The match starts from a raw episode title with extra words plus episode number 4. The
        // first candidate must resolve to that episode's media.
        val (fallback, candidates) = ProviderRegistry.findCrossProviderFallback("Neko Cafe Monogatari Episode 4 Subtitle Indonesia", 4f, "otakudesu")
        assertEquals("samehadaku", fallback)
        assertTrue(candidates.first().resolve()!!.url.contains("neko-cafe-monogatari-4"))
    }

    @Test fun forcedDomainRefreshFollowsAMovedSite() = runBlocking {
        val samehadaku = ProviderRegistry.get("samehadaku")!!
        // Before the move, the resolver places the site at its path under base.
        assertEquals("$base/samehadaku", DynamicDomainResolver.resolve("samehadaku"))
        StandInServer.moveSite("samehadaku", "samehadaku-baru")
        // After the move, the provider still uses the old domain, so its search fails.
        assertTrue(runCatching { samehadaku.search("kishi") }.isFailure)
        // force = true skips any remembered domain and finds the new path. The same provider
        // instance then searches there successfully.
        assertEquals("$base/samehadaku-baru", DynamicDomainResolver.resolve("samehadaku", force = true))
        assertEquals(1, samehadaku.search("kishi").size)
    }
}
