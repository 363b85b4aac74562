/*
 * Scrapes a Korean-drama site whose domain is looked up at runtime, turning its HTML into Anime
 * listings, episode lists, stream candidates, detail records and a weekly schedule. Each public
 * method resolves the base URL, fetches pages with NetworkClient.get while passing that domain,
 * and parses them with Jsoup on Dispatchers.IO. The listing methods try several route URLs in
 * order and stop at the first that yields items. getSchedule is built from getOngoing, and
 * getAnimeDetails simply forwards to getDramaDetails.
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

/**
 * Server Beta implementation for Korean dramas.
 * - Ongoing: /genre/drama-serial-korea/
 * - Completed: /drama-selesai/
 * - Episodes: paginated via page-links
 * - Schedule: populated from the ongoing list, distributed across days
 */
class DramaSerialProvider : BaseProvider() {
    /**
     * This value keys the domain lookup in getBaseUrl and is stamped as the provider on every
     * model this class builds.
     */
    override val name = "dramaserial"
    override val displayName = "Server Beta"

    // The domain is resolved dynamically instead of being hardcoded.
    override suspend fun getBaseUrl(forceRefresh: Boolean): String =
        DynamicDomainResolver.resolve(name, forceRefresh)

    override suspend fun search(query: String): List<Anime> = withContext(Dispatchers.IO) {
        val domain = getBaseUrl()
        // URLEncoder uses form encoding, so a query like "my love" is sent as "my+love".
        val encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
        // The repeated post_type[] parameters ask the site's search for both tv and post entries
        // in one request.
        val url = domain + "/?s=" + encodedQuery + "&post_type[]=tv&post_type[]=post"
        val doc = Jsoup.parse(NetworkClient.get(url, domain), domain)

        val results = mutableListOf<Anime>()
        val elements = doc.select("main#main article, article.item-list, .content-drama article, article")
        for (el in elements) {
            // Each card's first matching link supplies the URL and title; cards with no link at
            // all are skipped.
            val a = el.selectFirst("h2.entry-title a, a.tip, a") ?: continue
            val href = a.attr("href").ifBlank { a.attr("abs:href") }
            // Relative links are joined to the domain, so "/drama-x/" becomes "$domain/drama-x/".
            val fullUrl = if (href.startsWith("http")) href else "$domain/" + href.trimStart('/')
            var title = a.text().trim()
            // When the link has no text, the card's heading or .title element supplies the title,
            // else it stays blank and the card is dropped below.
            if (title.isBlank()) title = el.selectFirst("h2, .title")?.text()?.trim() ?: ""

            val img = el.selectFirst("img")
            var src = img?.attr("src") ?: ""
            // Lazy-loaded images keep their address in data-src while src is empty.
            if (src.isBlank()) src = img?.attr("data-src") ?: ""
            val poster = when {
                src.startsWith("http") -> src
                src.isNotBlank() -> "$domain/" + src.trimStart('/')
                else -> null
            }
            // Only the first number in the rating text is kept, so "Rating 8.5/10" gives "8.5"; no
            // number gives a null rating.
            val score = el.selectFirst(".gmr-rating-item, .rating, .score")?.text()?.trim()?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }
            // The episode badge text, when present, is stored as the status, otherwise the status
            // defaults to "Ongoing".
            val episodeInfo = el.selectFirst(".gmr-episode-item, .episode")?.text()?.trim()

            if (title.isNotBlank() && fullUrl.isNotBlank()) {
                results.add(
                    Anime(
                        title = title, url = fullUrl, posterUrl = poster,
                        provider = name, status = episodeInfo ?: "Ongoing", rating = score
                    )
                )
            }
        }
        // distinctBy keeps the first card seen for each URL and drops later repeats.
        results.distinctBy { it.url }
    }

    override suspend fun getOngoing(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val domain = getBaseUrl()
        // Try routes in order until one yields results.
        val attempts = if (page <= 1) {
            // Page one also tries the site root as a last route; later pages only try the two
            // paginated genre routes.
            listOf("$domain/genre/drama-serial-korea/", "$domain/genre/ongoing/", "$domain/")
        } else {
            listOf(
                "$domain/genre/drama-serial-korea/page/$page/",
                "$domain/genre/ongoing/page/$page/"
            )
        }

        val results = mutableListOf<Anime>()
        for (url in attempts) {
            // A failing route is caught and the next route is tried, but cards already added
            // before the failure stay in the list and later routes append to them.
            try {
                val doc = Jsoup.parse(NetworkClient.get(url, domain), domain)
                val elements = doc.select("main#main article, article.item-list, article")
                for (el in elements) {
                    val a = el.selectFirst("h2.entry-title a, a") ?: continue
                    val href = a.attr("href").ifBlank { a.attr("abs:href") }
                    val fullUrl = if (href.startsWith("http")) href else "$domain/" + href.trimStart('/')
                    var title = a.text().trim()
                    if (title.isBlank()) title = el.selectFirst("h2, .title")?.text()?.trim() ?: ""

                    val img = el.selectFirst("img")
                    var src = img?.attr("src") ?: ""
                    if (src.isBlank()) src = img?.attr("data-src") ?: ""
                    val poster = when {
                        src.startsWith("http") -> src
                        src.isNotBlank() -> "$domain/" + src.trimStart('/')
                        else -> null
                    }
                    val score = el.selectFirst(".gmr-rating-item, .rating, .score")?.text()?.trim()?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }
                    val episodeInfo = el.selectFirst(".gmr-episode-item, .episode")?.text()?.trim()

                    if (title.isNotBlank() && fullUrl.isNotBlank()) {
                        results.add(
                            Anime(
                                title = title, url = fullUrl, posterUrl = poster,
                                provider = name, status = episodeInfo ?: "Ongoing", rating = score
                            )
                        )
                    }
                }
                // The first route that contributes any card ends the search, so later routes are
                // not fetched.
                if (results.isNotEmpty()) break
            } catch (e: Exception) {
                // Try next path
            }
        }
        results.distinctBy { it.url }
    }

    override suspend fun getCompleted(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val domain = getBaseUrl()
        // Try routes in order until one yields results.
        val attempts = if (page <= 1) {
            // Completed dramas are tried at three route spellings for page one and two for later
            // pages, with the same first-success rule as getOngoing.
            listOf("$domain/drama-selesai/", "$domain/tag/drama-selesai/", "$domain/genre/drama-korea-selesai/")
        } else {
            listOf("$domain/drama-selesai/page/$page/", "$domain/tag/drama-selesai/page/$page/")
        }

        val results = mutableListOf<Anime>()
        for (url in attempts) {
            try {
                val doc = Jsoup.parse(NetworkClient.get(url, domain), domain)
                val elements = doc.select(
                    "article.item, .gmr-item, article.post, .item, article"
                )
                for (el in elements) {
                    // The watch button or bookmark link is preferred over any plain link inside
                    // the card.
                    val a = el.selectFirst("a.gmr-watch-btn, a[rel='bookmark'], h2 a, a") ?: continue
                    val href = a.attr("href").ifBlank { a.attr("abs:href") }
                    val fullUrl = if (href.startsWith("http")) href else "$domain/" + href.trimStart('/')
                    // The heading's text is used whenever a heading element exists, even if empty;
                    // link text is only used when no heading is found, and a blank title skips the
                    // card.
                    val title = el.selectFirst(".entry-title, h2, .title")?.text()?.trim()
                        ?: a.text().trim()
                    val rawPoster = el.selectFirst("img")
                    // Poster resolution here is delegated to extractPosterUrl with the image
                    // element and domain, not the inline src/data-src logic used by the other
                    // listings.
                    val poster = extractPosterUrl(rawPoster, domain)
                    val score = el.selectFirst(".gmr-rating-item, .rating, .score")?.text()?.trim()
                        ?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }

                    if (title.isNotBlank() && fullUrl.isNotBlank()) {
                        results.add(
                            Anime(
                                title = title, url = fullUrl, posterUrl = poster,
                                provider = name, type = "Drama", status = "Completed", rating = score
                            )
                        )
                    }
                }
                if (results.isNotEmpty()) break
            } catch (e: Exception) {
                // Try next path
            }
        }
        results.distinctBy { it.url }
    }

    /**
     * Episodes come from the page's pagination links when any are present, otherwise from
     * episode-list links; the result is sorted by episode number.
     */
    override suspend fun getEpisodes(dramaUrl: String): List<Episode> = withContext(Dispatchers.IO) {
        val domain = getBaseUrl()
        val doc = Jsoup.parse(NetworkClient.get(dramaUrl, domain), domain)
        val list = mutableListOf<Episode>()

        // Look for page-links pagination (a.post-page-numbers or div.page-links span.page-link-number)
        val pageLinks = doc.select(".page-links a, .page-links span, div.page-links span.page-link-number, .post-page-numbers")
        if (pageLinks.isNotEmpty()) {
            val seenNums = mutableSetOf<Int>()
            for (link in pageLinks) {
                val text = link.text()
                // The first digit run in the link text becomes the episode number, so "Episode 12"
                // gives 12, and links like "Next" with no digits are skipped.
                val numMatch = Regex("\\d+").find(text) ?: continue
                val epNum = numMatch.value.toIntOrNull() ?: continue
                // Each number is kept once, so a page number appearing as both a link and a span
                // yields a single episode.
                if (seenNums.contains(epNum)) continue
                seenNums.add(epNum)

                val href = link.attr("href").ifBlank { link.attr("abs:href") }
                val epUrl = if (href.isNotBlank()) {
                    href
                } else {
                    // Page 1 is the anime URL itself
                    if (epNum == 1) dramaUrl else "${dramaUrl.trimEnd('/')}/$epNum/"
                }

                val full = if (epUrl.startsWith("http")) epUrl else "$domain/" + epUrl.trimStart('/')
                list.add(Episode("Episode $epNum", epNum.toFloat(), full))
            }
        }

        // Fallback: check episode list links on page
        if (list.isEmpty()) {
            // This fallback runs only when pagination gave nothing, and accepts series-list links
            // or any link whose href contains "-episode-".
            val epLinks = doc.select(".gmr-listseries a, .episodelist a, a[href*='-episode-']")
            val seen = mutableSetOf<String>()
            for (a in epLinks) {
                val href = a.attr("abs:href").ifBlank { a.attr("href") }
                // Links are de-duplicated by href, so the same episode listed twice is added once.
                if (href.isBlank() || seen.contains(href)) continue
                seen.add(href)
                val label = a.text().trim()
                // The number is read from a label like "Ep 7", then from an href like
                // "...-episode-12", and defaults to 1 when neither matches.
                val epNum = Regex("""(?i)(?:episode|ep)\s*(\d+)""").find(label)?.groupValues?.get(1)?.toFloatOrNull()
                    ?: Regex("""-episode-(\d+)""").find(href)?.groupValues?.get(1)?.toFloatOrNull()
                    ?: 1f
                list.add(Episode(label.ifBlank { "Episode $epNum" }, epNum, href))
            }
        }

        // sortBy is stable, so episodes that share a number, such as several that fell back to 1,
        // keep their page order.
        if (list.size > 1) list.sortBy { it.epNum }
        list
    }

    override suspend fun extractStreams(episode: Episode): List<StreamCandidate> = withContext(Dispatchers.IO) {
        val domain = getBaseUrl()
        val doc = Jsoup.parse(NetworkClient.get(episode.url, domain), domain)
        val streams = mutableListOf<StreamCandidate>()

        // Every iframe matching any of these selectors is a candidate embed, whether it carries
        // src or data-src.
        val embedSources = doc.select("iframe[name=juraganfilm], iframe[src], iframe[data-src], .player-embed iframe, .gmr-embed-responsive iframe")
        for (iframe in embedSources) {
            var src = iframe.attr("src")
            if (src.isBlank()) src = iframe.attr("data-src")
            if (src.isNotBlank() && !src.startsWith("javascript:")) {
                val full = when {
                    // Protocol-relative embeds such as "//host/e/1" are given an https scheme.
                    src.startsWith("//") -> "https:$src"
                    src.startsWith("http") -> src
                    else -> "$domain/" + src.trimStart('/')
                }
                // Numbered per embed, so each mirror keeps its own server name through the dedup below.
                streams.addAll(MediaStreamExtractor.resolveEmbed(full, episode.url, "Server Beta ${embedSources.indexOf(iframe) + 1}"))
            }
        }

        // If no embed found, maybe video sources are directly on page
        if (streams.isEmpty()) {
            // Direct video tags are consulted only when no embed produced a stream.
            val videoSources = doc.select("video source[src], video[src]")
            for (v in videoSources) {
                val src = v.attr("abs:src").ifBlank { v.attr("src") }
                if (src.isNotBlank() && MediaStreamExtractor.isDirectMediaUrl(src)) {
                    // A URL containing ".m3u8" is treated as HLS and labelled "Adaptive HD";
                    // anything else is labelled "720p HD".
                    val isHls = src.contains(".m3u8")
                    streams.add(
                        StreamCandidate("Server Beta Video ${streams.size + 1}", if (isHls) "Adaptive HD" else "720p HD", isHls) {
                            StreamResult(src, episode.url, isHls = isHls)
                        }
                    )
                }
            }
        }

        // Only the first candidate for each server name is kept, so candidates that share a name
        // collapse to one.
        streams.distinctBy { it.server }
    }

    override suspend fun getSchedule(): List<DailySchedule> = withContext(Dispatchers.IO) {
        // The schedule uses the ongoing list fetched with getOngoing's default page, not any
        // air-day data from the site.
        val ongoing = getOngoing()
        val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
        val map = days.associateWith { mutableListOf<ScheduleAnime>() }.toMutableMap()
        // Distribute ongoing items across days
        ongoing.forEachIndexed { i, anime ->
            val day = days[i % days.size]
            map[day]?.add(ScheduleAnime(anime.title, anime.url, day, anime.posterUrl, "", anime.status ?: "Ongoing", name))
        }
        // Every one of the seven days is returned in week order, with an empty list for days that
        // received no dramas.
        days.map { day -> DailySchedule(day, map[day] ?: emptyList()) }
    }

    override suspend fun getDramaDetails(dramaUrl: String): Anime? = withContext(Dispatchers.IO) {
        // Any exception while fetching or parsing makes the whole lookup return null instead of a
        // partial record.
        try {
            val domain = getBaseUrl()
            val doc = Jsoup.parse(NetworkClient.get(dramaUrl, domain), domain)

            val title = doc.selectFirst("h1.entry-title, h1")?.text()?.trim().orEmpty()
            val description = doc.selectFirst(".entry-content p, .synopsis, #sinopsis, .sinopsis p")?.text()?.trim().orEmpty()

            val posterNode = doc.selectFirst(".gmr-movie-data img, .poster img, img.wp-post-image")
            // The poster is taken from data-src, then data-lazy-src, then src, then the og:image
            // meta tag, stopping at the first non-blank value.
            var posterRaw = posterNode?.attr("data-src").orEmpty()
            if (posterRaw.isBlank()) posterRaw = posterNode?.attr("data-lazy-src").orEmpty()
            if (posterRaw.isBlank()) posterRaw = posterNode?.attr("src").orEmpty()
            if (posterRaw.isBlank()) posterRaw = doc.selectFirst("meta[property='og:image']")?.attr("content").orEmpty()

            val posterUrl = when {
                posterRaw.startsWith("//") -> "https:$posterRaw"
                posterRaw.startsWith("http") -> posterRaw
                posterRaw.isBlank() -> null
                else -> "$domain/" + posterRaw.trimStart('/')
            }

            val score = doc.selectFirst(".gmr-rating-item, .rating, .score")?.text()?.trim()
                ?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }

            // Without a year element, a four-digit 19xx or 20xx year is taken from the title, so
            // "Drama X (2023)" gives "2023".
            val year = doc.selectFirst("span[itemprop=dateCreated], .release-year, a[href*='/year/'], .year")?.text()?.trim()
                ?: Regex("\\b(19\\d{2}|20\\d{2})\\b").find(title)?.value

            val genres = doc.select(".gmr-movie-genre a, a[rel='category tag'], .genre a").map { it.text().trim() }.filter { it.isNotBlank() }

            val statusRaw = doc.selectFirst(".gmr-movie-status, .status, span:contains(Status), tr:contains(Status) td:last-child")?.text()?.trim()
            // A URL containing "/movie/" or a genre named "Movie" marks the entry as a movie.
            val isMovie = dramaUrl.contains("/movie/", ignoreCase = true) || genres.any { it.equals("Movie", ignoreCase = true) }
            
            // "Ongoing" text wins over "Completed" or "Tamat"; with no status text, movies count
            // as completed and everything else as ongoing.
            val status = when {
                statusRaw?.contains("Ongoing", ignoreCase = true) == true -> "Ongoing"
                statusRaw?.contains("Completed", ignoreCase = true) == true || statusRaw?.contains("Tamat", ignoreCase = true) == true -> "Completed"
                isMovie -> "Completed"
                else -> "Ongoing"
            }

            val type = if (isMovie) "Movie" else "Drama"

            Anime(
                title = title,
                url = dramaUrl,
                posterUrl = posterUrl,
                provider = name,
                type = type,
                status = status,
                synopsis = description,
                rating = score,
                genres = genres,
                year = year
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Details for any URL are read with the same drama-page parser.
     */
    override suspend fun getAnimeDetails(animeUrl: String): Anime? {
        return getDramaDetails(animeUrl)
    }
}
