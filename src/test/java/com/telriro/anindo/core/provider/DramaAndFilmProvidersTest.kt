/*
 * Runs the film and drama providers against their sites in StandInServer and checks every result
 * against Catalog. checkProvider walks one provider through its lists, an empty search and, for
 * each query, the single hit's details, episodes and last-episode streams, each stream fetched to
 * prove it plays with the right HLS flag. schedule reads getSchedule, drops empty days and checks
 * every entry opens on the provider.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.network.NetworkClient
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Catalog

/**
 * The film providers of the movindo flavor (lk21, idlix) and the drama providers of the korindo flavor (dramaid,
 * dramaserial, nodrakor), each against its own stand-in site.
 */
@RunWith(RobolectricTestRunner::class)
class DramaAndFilmProvidersTest : StandInTest() {
    /** Every candidate resolves to a stream the stand-in serves, flagged HLS exactly when it is a playlist. */
    private suspend fun assertPlays(candidates: List<StreamCandidate>) {
        // An empty list would pass the loop vacuously, so it is rejected first.
        assertTrue(candidates.isNotEmpty())
        for (candidate in candidates) {
            // A candidate that resolves to null fails the test here.
            val stream = candidate.resolve()!!
            NetworkClient.client.newCall(Request.Builder().url(stream.url).build()).execute().use {
                val type = it.header("Content-Type").orEmpty()
                // A failing candidate's server, URL and status code appear in the message.
                assertTrue("${candidate.server}: ${stream.url} ${it.code}", it.isSuccessful && type.matches(Regex("video/.*|application/vnd.apple.mpegurl")))
                val hls = type == "application/vnd.apple.mpegurl"
                // The served Content-Type decides the expected flag, checked on both the candidate
                // and the resolved stream.
                assertEquals(candidate.server, listOf(hls, hls), listOf(candidate.isHls, stream.isHls))
            }
        }
    }

    /**
     * The ongoing and completed lists of [provider], then for each of [queries] the one title search finds: its
     * details, its episodes and the streams of its last episode, all checked against the stand-in's catalog. Gives the
     * servers of the last streams.
     */
    private fun checkProvider(provider: BaseProvider, ongoing: Set<String>, completed: Set<String>, vararg queries: String) = runBlocking {
        // Keeps only the last query's servers, which checkProvider returns.
        var servers = emptyList<String>()
        assertEquals(ongoing, provider.getOngoing(1).map { it.title }.toSet())
        assertEquals(completed, provider.getCompleted(1).map { it.title }.toSet())
        // A search matching nothing gives an empty list, not an error.
        assertEquals(emptyList<Any>(), provider.search("judul yang tidak ada"))
        for (query in queries) {
            // single() requires each query to match exactly one title.
            val found = provider.search(query).single()
            val title = Catalog.on(provider.name).single { it.title == found.title }
            val detail = provider.getAnimeDetails(found.url)!!
            // The expected status follows the catalog's ongoing flag, the score has one decimal
            // with a dot under Locale.US, and the year is compared as text.
            assertEquals(
                listOf(provider.name, title.title, if (title.ongoing) "Ongoing" else "Completed", title.genres, "%.1f".format(Locale.US, title.score), "${title.year}", title.synopsis),
                listOf(found.provider, detail.cleanTitle, detail.cleanStatus, detail.genres, detail.cleanRating, detail.year, detail.synopsis)
            )
            val episodes = provider.getEpisodes(found.url)
            // Episodes are numbered 1 up to the catalog's count, ascending, as floats.
            assertEquals((1..title.episodes).map { it.toFloat() }, episodes.map { it.epNum })
            val candidates = provider.extractStreams(episodes.last())
            assertPlays(candidates)
            servers = candidates.map { it.server }
        }
        servers
    }

    /** The schedule's non-empty days (or categories) with their titles; every entry opens on [provider]. */
    private fun schedule(provider: BaseProvider): Map<String, List<String>> = runBlocking { provider.getSchedule() }
        .filter { it.animeList.isNotEmpty() }
        .onEach { day -> assertTrue(day.animeList.all { it.provider == provider.name }) }
        .associate { it.day to it.animeList.map { s -> s.title } }

    private val films = setOf("Langit Jakarta", "Rumah di Ujung Jalan")
    private val dramasOngoing = setOf("Moonlight Garden", "Seoul Rain Diary")

    @Test fun lk21ListsSearchesPlaysAndGivesItsCategories() {
        // lk21's schedule is its categories, each listing titles in the order served.
        checkProvider(Lk21Provider(), films, setOf("Kopi Pagi"), "jakarta", "kopi")
        assertEquals(
            mapOf("Box Office & Populer" to listOf("Langit Jakarta", "Rumah di Ujung Jalan"), "Film Aksi" to listOf("Langit Jakarta"), "Film Horor" to listOf("Rumah di Ujung Jalan")),
            schedule(Lk21Provider())
        )
    }

    @Test fun idlixListsSearchesPlaysAndGivesItsCategories() {
        // (A film whose title holds an apostrophe: its page's details are read like any other's.)
        checkProvider(IdlixProvider(), films + "Jum'at Kelabu", setOf("Kopi Pagi"), "ujung", "kopi", "kelabu")
        // idlix names and orders its categories differently, and a title can appear in several.
        assertEquals(
            mapOf("Populer & Box Office" to listOf("Langit Jakarta", "Jum'at Kelabu", "Rumah di Ujung Jalan"), "Film Aksi (Action)" to listOf("Langit Jakarta"),
                "Film Horor (Horror)" to listOf("Rumah di Ujung Jalan", "Jum'at Kelabu"), "Film Drama" to listOf("Langit Jakarta")),
            schedule(IdlixProvider())
        )
    }

    @Test fun dramaidListsSearchesPlaysAndReadsTheWeeklySchedule() {
        // the episode API's two servers, then the watch-lite and watch-max players
        assertEquals((1..4).map { "Server Alpha $it" }, checkProvider(DramaidProvider(), dramasOngoing, setOf("Doctor Han"), "garden"))
        assertEquals(mapOf("Senin" to listOf("Moonlight Garden"), "Rabu" to listOf("Seoul Rain Diary")), schedule(DramaidProvider()))
        // first() reads the unfiltered schedule, so Senin must come first and carry the air time.
        assertEquals(listOf("20:50"), runBlocking { DramaidProvider().getSchedule() }.first().animeList.map { it.time })
    }

    @Test fun dramaSerialListsSearchesPlaysAndSpreadsItsScheduleOverTheWeek() {
        checkProvider(DramaSerialProvider(), dramasOngoing, setOf("Doctor Han"), "rain")
        // Ongoing titles are spread one per day from Senin, in list order.
        assertEquals(mapOf("Senin" to listOf("Moonlight Garden"), "Selasa" to listOf("Seoul Rain Diary")), schedule(DramaSerialProvider()))
    }

    @Test fun nodrakorListsSearchesPlaysAndSpreadsItsScheduleOverTheWeek() {
        // The query finds the completed title, so its episodes and streams are checked too.
        checkProvider(NodrakorProvider(), dramasOngoing, setOf("Doctor Han"), "doctor")
        assertEquals(mapOf("Senin" to listOf("Moonlight Garden"), "Selasa" to listOf("Seoul Rain Diary")), schedule(NodrakorProvider()))
    }
}
