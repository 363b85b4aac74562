/*
 * Scrapes a drama site whose domain comes from DynamicDomainResolver and turns its listing,
 * episode and detail pages into Anime, Episode, StreamCandidate and DailySchedule values. Each
 * suspend method switches to Dispatchers.IO, fetches HTML with NetworkClient using the base URL as
 * referer, parses it with Jsoup, and joins relative links onto the base URL. The ongoing and
 * completed listings try candidate URLs in order and stop at the first page that yields entries,
 * and getSchedule builds its week from getOngoing. Stream extraction passes each embedded player
 * to MediaStreamExtractor and reads direct video tags only when no embed produced a candidate.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.DailySchedule
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.ScheduleAnime
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.network.NetworkClient
import com.telriro.anindo.core.provider.extractor.MediaStreamExtractor
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

class NodrakorProvider : BaseProvider() {

    /**
     * Used as the key for domain resolution and passed as the source argument of every Anime and
     * ScheduleAnime built here.
     */
    override val name = "nodrakor"
    override val displayName = "Server Gamma"

    /**
     * forceRefresh is passed straight through to the resolver; the other methods call it without
     * an argument.
     */
    override suspend fun getBaseUrl(forceRefresh: Boolean) = DynamicDomainResolver.resolve(name, forceRefresh)

    override suspend fun search(query: String): List<Anime> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        // Form encoding, so "my love" is sent as "my+love".
        val encoded = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
        val html = NetworkClient.get(baseUrl + "/?s=" + encoded, baseUrl)
        val document = Jsoup.parse(html, baseUrl)

        val results = mutableListOf<Anime>()
        // The selectors can overlap, for example a .poster inside an article, so one item may be
        // visited twice; distinctBy at the end removes the repeat.
        val elements = document.select(".poster, article, .item, .result-item")
        for (el in elements) {
            val a = el.selectFirst("a") ?: continue
            // The raw href is tried first, then abs:href; any value not starting with http is
            // joined to the base, so "/drama/x/" becomes "$baseUrl/drama/x/".
            val href = a.attr("href").ifBlank { a.attr("abs:href") }.let {
                if (!it.startsWith("http")) "$baseUrl/${it.trimStart('/')}" else it
            }
            // Falls back to the link's title attribute when no .title, h3 or h2 element exists.
            val title = (el.selectFirst(".title, h3, h2")?.text() ?: a.attr("title")).trim()
            val img = el.selectFirst("img")
            // data-src covers lazily loaded images whose src is blank; an empty result becomes a
            // null poster.
            val poster = (img?.attr("src") ?: "").ifBlank { img?.attr("data-src") ?: "" }.let {
                when {
                    it.startsWith("http") -> it
                    it.isNotBlank() -> "$baseUrl/${it.trimStart('/')}"
                    else -> null
                }
            }
            // Keeps only the first number in the text, so "Rating 8.5/10" gives "8.5"; no number
            // gives null.
            val rating = el.selectFirst(".rating, .score")?.text()?.trim()?.let { t -> Regex("\\d+(?:\\.\\d+)?").find(t)?.value }

            if (title.isNotBlank() && href.isNotBlank()) {
                // The sixth argument is the status slot, as in getDramaDetails, so search results
                // carry "Sub Indo" there and a null type.
                results += Anime(title, href, poster, name, null, "Sub Indo", null, rating)
            }
        }
        // Keeps the first entry for each URL.
        results.distinctBy { it.url }
    }

    override suspend fun getOngoing(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        // /drama-korea-terbaru/page/N/ + fallback homepage
        val candidateUrls = if (page <= 1) {
            listOf("$baseUrl/drama-korea-terbaru/", "$baseUrl/category/drama-korea/", "$baseUrl/")
        } else {
            listOf(
                "$baseUrl/drama-korea-terbaru/page/$page/",
                "$baseUrl/category/drama-korea/page/$page/"
            )
        }

        val results = mutableListOf<Anime>()
        for (url in candidateUrls) {
            // A failed fetch or parse moves on to the next candidate; if every URL fails or is
            // empty, an empty list is returned instead of an exception.
            try {
                val html = NetworkClient.get(url, baseUrl)
                val doc = Jsoup.parse(html, baseUrl)
                val elements = doc.select(".poster, article, .item, .items article")
                for (el in elements) {
                    val a = el.selectFirst("a") ?: continue
                    val href = a.attr("href").ifBlank { a.attr("abs:href") }.let {
                        if (!it.startsWith("http")) "$baseUrl/${it.trimStart('/')}" else it
                    }
                    val title = (el.selectFirst(".title, h3, h2")?.text() ?: a.attr("title")).trim()
                    val img = el.selectFirst("img")
                    val poster = (img?.attr("src") ?: "").ifBlank { img?.attr("data-src") ?: "" }.let {
                        when {
                            it.startsWith("http") -> it
                            it.isNotBlank() -> "$baseUrl/${it.trimStart('/')}"
                            else -> null
                        }
                    }
                    val rating = el.selectFirst(".rating, .score")?.text()?.trim()?.let { t -> Regex("\\d+(?:\\.\\d+)?").find(t)?.value }

                    if (title.isNotBlank() && href.isNotBlank()) {
                        results += Anime(title, href, poster, name, null, "Ongoing", null, rating)
                    }
                }
                // Because the loop stops at the first URL that yields entries, the results
                // normally come from a single page.
                if (results.isNotEmpty()) break
            } catch (_: Exception) { continue }
        }
        results.distinctBy { it.url }
    }

    override suspend fun getCompleted(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        // Browse completed/tamat
        val candidateUrls = if (page <= 1) {
            listOf(
                "$baseUrl/completed/",
                "$baseUrl/category/completed/",
                "$baseUrl/drama-korea-completed/"
            )
        } else {
            listOf(
                "$baseUrl/completed/page/$page/",
                "$baseUrl/category/completed/page/$page/"
            )
        }

        val results = mutableListOf<Anime>()
        for (url in candidateUrls) {
            try {
                val html = NetworkClient.get(url, baseUrl)
                val doc = Jsoup.parse(html, baseUrl)
                val elements = doc.select("article, .items article, .post-item, .entry, .item")

                for (el in elements) {
                    // selectFirst returns the earliest element in document order matching any
                    // selector in the group, not the first selector listed.
                    val a = el.selectFirst("a[href*='/drama/'], a.tip, .title a, h2 a, a") ?: continue
                    val href = a.attr("href").ifBlank { a.attr("abs:href") }.let {
                        if (!it.startsWith("http")) "$baseUrl/${it.trimStart('/')}" else it
                    }
                    // Unlike the other listings, this falls back to the anchor's text rather than
                    // its title attribute.
                    val title = (el.selectFirst(".title, h2, .entry-title")?.text() ?: a.text()).trim()
                    val img = el.selectFirst(".poster img, .thumb img, img")
                    val poster = (img?.attr("src") ?: "").ifBlank { img?.attr("data-src") ?: "" }.let {
                        when {
                            it.startsWith("http") -> it
                            it.isNotBlank() -> "$baseUrl/${it.trimStart('/')}"
                            else -> null
                        }
                    }
                    val rating = el.selectFirst(".rating, .score")?.text()?.trim()?.let { t -> Regex("\\d+(?:\\.\\d+)?").find(t)?.value }

                    if (title.isNotBlank() && href.isNotBlank()) {
                        results += Anime(title, href, poster, name, "Drama", "Completed", null, rating)
                    }
                }
                if (results.isNotEmpty()) break
            } catch (_: Exception) { continue }
        }
        results.distinctBy { it.url }
    }

    override suspend fun getEpisodes(dramaUrl: String): List<Episode> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        val html = NetworkClient.get(dramaUrl, baseUrl)
        val document = Jsoup.parse(html, baseUrl)

        val episodes = mutableListOf<Episode>()
        // Takes links from episode lists and any link whose URL looks like an episode page, so the
        // same link can match more than once.
        val elements = document.select(".episodios li a, .episodelist a, a[href*='-episode-'], a[href*='/episode/']")
        val seen = linkedSetOf<String>()

        for (el in elements) {
            val href = el.attr("href").ifBlank { el.attr("abs:href") }.let {
                if (!it.startsWith("http")) "$baseUrl/${it.trimStart('/')}" else it
            }
            // Deduplication uses the normalised href, so relative and absolute forms of one link
            // count once.
            if (href.isBlank() || href in seen) continue
            seen += href

            val label = el.text().trim()
            // "Episode 12" in the label gives 12; otherwise "-episode-7" in the URL gives 7;
            // otherwise 1, so several unnumbered links all share 1.
            val epNum = Regex("""(?i)(?:episode|ep)\s*(\d+)""").find(label)?.groupValues?.get(1)?.toFloatOrNull()
                ?: Regex("-episode-(\\d+)").find(href)?.groupValues?.get(1)?.toFloatOrNull()
                ?: 1f

            // A blank label yields a Float in the text, for example "Episode 1.0".
            val title = if (label.isNotBlank()) label else "Episode $epNum"
            episodes += Episode(title = title, epNum = epNum, url = href)
        }

        if (episodes.size > 1) {
            // sortBy is stable, so episodes with equal numbers keep their page order.
            episodes.sortBy { it.epNum }
        }
        episodes
    }

    override suspend fun extractStreams(episode: Episode): List<StreamCandidate> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        val html = NetworkClient.get(episode.url, baseUrl)
        val doc = Jsoup.parse(html, baseUrl)
        val candidates = mutableListOf<StreamCandidate>()

        // Embed iframe utama
        val embeds = doc.select(".player-embed iframe, iframe[src], #play-video iframe, .gmr-embed-responsive iframe")
        for (el in embeds) {
            // data-src covers players whose src is filled in later; javascript: placeholders are
            // skipped.
            var src = el.attr("src").ifBlank { el.attr("data-src") }
            if (src.isBlank() || src.startsWith("javascript:")) continue
            if (src.startsWith("//")) src = "https:$src"
            else if (!src.startsWith("http")) src = "$baseUrl/${src.trimStart('/')}"

            val resolved = MediaStreamExtractor.resolveEmbed(
                embedUrl = src,
                referer = episode.url,
                // Numbered per embed, so each mirror keeps its own server name through the dedup below.
                serverPrefix = "Server Gamma ${embeds.indexOf(el) + 1}"
            )
            // One embed may resolve to several candidates, and all of them are kept.
            candidates.addAll(resolved)
        }

        // Direct video tags are read only when no embed produced any candidate.
        if (candidates.isEmpty()) {
            // Cek <video> langsung
            for (source in doc.select("video source[src], video[src]")) {
                val src = source.attr("abs:src").ifBlank { source.attr("src") }
                if (src.isNotBlank() && MediaStreamExtractor.isDirectMediaUrl(src)) {
                    // An .m3u8 URL is marked HLS and labelled "Adaptive HD"; any other direct file
                    // is labelled "720p HD" whatever its real size.
                    val hls = src.contains(".m3u8")
                    // The number comes from the list size at the time of adding, so the first
                    // video is "Server Gamma Video 1".
                    candidates.add(StreamCandidate(
                        server = "Server Gamma Video ${candidates.size + 1}",
                        quality = if (hls) "Adaptive HD" else "720p HD",
                        isHls = hls,
                        resolver = { StreamResult(url = src, referer = episode.url, isHls = hls) }
                    ))
                }
            }
        }

        // Keeps the first candidate for each server name, so candidates from one embed that share
        // a name collapse to one.
        candidates.distinctBy { it.server }
    }

    override suspend fun getSchedule(): List<DailySchedule> = withContext(Dispatchers.IO) {
        val all = getOngoing()
        val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
        val grouped: MutableMap<String, MutableList<ScheduleAnime>> = mutableMapOf()
        // Pre-filling gives every day an entry, so all seven days appear in fixed order even when
        // some are empty.
        days.forEach { grouped[it] = mutableListOf() }
        // Ongoing titles are spread over the week by index
        all.forEachIndexed { idx, anime ->
            val day = days[idx % days.size]
            grouped[day]?.add(ScheduleAnime(
                anime.title, anime.url, day,
                anime.posterUrl, "", anime.status ?: "Ongoing", name
            ))
        }
        days.map { DailySchedule(it, grouped[it] ?: emptyList()) }
    }

    override suspend fun getDramaDetails(dramaUrl: String): Anime? = withContext(Dispatchers.IO) {
        // Any failure in fetching or parsing makes the method return null rather than throw.
        try {
            val baseUrl = getBaseUrl()
            val html = NetworkClient.get(dramaUrl, baseUrl)
            val doc = Jsoup.parse(html, baseUrl)

            val title = doc.selectFirst("h1.entry-title, h1, .title")?.text()?.trim() ?: ""
            // Non-blank paragraphs are joined by blank lines; with none the synopsis is an empty
            // string.
            val synopsis = doc.select(".entry-content p, .sinopsis p, .desc p")
                .map { it.text().trim() }
                .filter { it.isNotBlank() }
                .joinToString("\n\n")

            val posterEl = doc.selectFirst(".poster img, .thumb img, img[itemprop=image]")
            var poster = posterEl?.attr("src") ?: ""
            if (poster.isBlank()) poster = posterEl?.attr("data-src") ?: ""
            // The og:image meta tag is the last fallback when the image element has neither src
            // nor data-src.
            if (poster.isBlank()) poster = doc.selectFirst("meta[property='og:image']")?.attr("content") ?: ""
            val posterUrl: String? = when {
                poster.startsWith("//") -> "https:$poster"
                poster.startsWith("http") -> poster
                poster.isNotBlank() -> "$baseUrl/${poster.trimStart('/')}"
                else -> null
            }

            val rating = doc.selectFirst(".rating, .score, [itemprop='ratingValue']")?.text()?.trim()
                ?.let { t -> Regex("\\d+(?:\\.\\d+)?").find(t)?.value }

            // Without a year element, a four-digit year from 1900 to 2099 in the title is used, so
            // "Drama (2021)" gives "2021".
            val year = doc.selectFirst(".year, a[href*='/year/']")?.text()?.trim()
                ?: Regex("\\b(19\\d{2}|20\\d{2})\\b").find(title)?.value
            val genre = doc.select(".genre a, .genres a, a[href*='/genre/']").map { it.text().trim() }.filter { it.isNotBlank() }

            val statusText = doc.selectFirst(".status, span:contains(Status), .info span:contains(Status)")?.text()?.trim()
            val isMovie = dramaUrl.contains("/movie/", ignoreCase = true) ||
                genre.any { it.equals("Movie", ignoreCase = true) }
            // Checked in order, so text holding both "Ongoing" and "Completed" gives "Ongoing";
            // movies without status text count as completed, and everything else defaults to
            // "Ongoing".
            val status = when {
                statusText?.contains("Ongoing", ignoreCase = true) == true -> "Ongoing"
                statusText?.contains("Completed", ignoreCase = true) == true -> "Completed"
                statusText?.contains("Tamat", ignoreCase = true) == true -> "Completed"
                isMovie -> "Completed"
                else -> "Ongoing"
            }
            val type = if (isMovie) "Movie" else "Drama"

            // The empty string fills the slot that comes after rating; genre and year follow it.
            Anime(title, dramaUrl, posterUrl, name, type, status, synopsis, rating, "", genre, year)
        } catch (_: Exception) { null }
    }

    /**
     * Anime and drama details share one parser.
     */
    override suspend fun getAnimeDetails(animeUrl: String): Anime? = getDramaDetails(animeUrl)
}
