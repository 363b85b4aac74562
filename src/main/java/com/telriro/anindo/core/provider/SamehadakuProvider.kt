/*
 * Scrapes one anime site into the app's Anime, Episode, schedule and stream models. Each fetching
 * method first resolves the site's current base URL through DynamicDomainResolver, downloads HTML
 * with NetworkClient on Dispatchers.IO and parses it with Jsoup. Paths come from
 * DynamicScraperRules, keyed by this provider's name, with inline defaults. The listing methods
 * share one card pattern: take a link, make its href absolute against the base, read title, poster
 * and score, then drop duplicates by URL. extractStreams only builds StreamCandidates whose
 * resolver lambdas call the resolve helpers later, and getSchedule reuses the first ongoing page.
 */
package com.telriro.anindo.core.provider

import android.util.Log
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.DailySchedule
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.ScheduleAnime
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.network.NetworkClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

class SamehadakuProvider : BaseProvider() {
    /**
     * Used as the key for every DynamicScraperRules lookup and stored as provider on each Anime
     * and ScheduleAnime built here.
     */
    override val name = "samehadaku"
    override val displayName = "Server Beta"

    /**
     * Other methods call getBaseUrl() with no argument, so the default for forceRefresh comes from
     * the BaseProvider declaration, because Kotlin overrides inherit default values.
     */
    override suspend fun getBaseUrl(forceRefresh: Boolean): String {
        return DynamicDomainResolver.resolve("samehadaku", forceRefresh)
    }

    override suspend fun getOngoing(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        val url = base + DynamicScraperRules.pagedPath(DynamicScraperRules.getRule(name, "ongoing_path", "/anime-terbaru/"), page)
        val html = try {
            NetworkClient.get(url, base)
        } catch (e: Exception) {
            // fall back to the main page if the first page's URL fails; a later page fails as such
            if (page > 1) throw e
            // The fallback parses the home page with the same selectors, so a failed first page
            // can still yield cards.
            NetworkClient.get(base, base)
        }
        val doc = Jsoup.parse(html, base)
        val list = mutableListOf<Anime>()
        for (el in doc.select(".post-show ul li, .animepost, .relat ul li")) {
            val a = el.selectFirst(".thumb a, .animposx a, h2 a, a") ?: continue
            // A relative href such as "anime/x/" is joined to the base with one slash, giving base
            // + "/anime/x/". Absolute links starting with "http" are kept as they are.
            val href = a.attr("href").ifBlank { a.attr("abs:href") }
            val realHref = if (!href.startsWith("http")) "$base/${href.trimStart('/')}" else href
            
            // The title attribute and anchor text are used only when no title element exists. A
            // found element with empty text gives a blank title, and that card is skipped below.
            val title = el.selectFirst(".entry-title a, .title h2, h2, .title")?.text()?.trim()
                ?: a.attr("title").ifBlank { a.text().trim() }
                
            val img = el.selectFirst("img")
            val poster = extractPosterUrl(img, base)
            
            val statusWs = el.selectFirst(".dtla span author, .type, .epz")?.text()?.trim()
            // Keeps only the first number in the score text, so "★ 8.25" becomes "8.25" and "N/A"
            // becomes null.
            val score = el.selectFirst(".skor, .rating, .score")?.text()?.trim()?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }
            
            if (title.isNotBlank() && realHref.isNotBlank()) {
                list.add(
                    Anime(
                        title = title,
                        url = realHref,
                        posterUrl = poster,
                        provider = name,
                        status = if (!statusWs.isNullOrBlank()) "Episode $statusWs" else "Ongoing",
                        rating = score
                    )
                )
            }
        }
        // Overlapping selectors can match a card and an element inside it, both pointing to the
        // same link. distinctBy keeps the first entry for each URL.
        list.distinctBy { it.url }
    }

    override suspend fun search(query: String): List<Anime> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        // URLEncoder form-encodes the query, so "one piece" is sent as "one+piece" in place of
        // {query}.
        val url = base + DynamicScraperRules.getRule(name, "search_path", "/?s={query}").replace("{query}", URLEncoder.encode(query, "UTF-8"))
        val html = NetworkClient.get(url, base)
        val doc = Jsoup.parse(html, base)
        val list = mutableListOf<Anime>()
        // Unlike getOngoing, search failures are not caught and propagate to the caller.
        for (el in doc.select(".animepost, .animposx, article, .post-show ul li")) {
            val a = el.selectFirst(".thumb a, .animposx a, h2 a, a") ?: continue
            val href = a.attr("href").ifBlank { a.attr("abs:href") }
            val realHref = if (!href.startsWith("http")) "$base/${href.trimStart('/')}" else href
            
            val title = el.selectFirst(".title h2, .title h4, .entry-title, h2")?.text()?.trim()
                ?: a.attr("title").ifBlank { a.text().trim() }
                
            val img = el.selectFirst("img")
            val poster = extractPosterUrl(img, base)
            
            val score = el.selectFirst(".skor, .rating, .score")?.text()?.trim()?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }
            // An absent type becomes an empty string rather than null.
            val type = el.selectFirst(".type, .metadata span:nth-child(2)")?.text()?.trim().orEmpty()
            
            if (title.isNotBlank() && realHref.isNotBlank()) {
                list.add(
                    Anime(
                        title = title,
                        url = realHref,
                        posterUrl = poster,
                        provider = name,
                        type = type,
                        rating = score
                    )
                )
            }
        }
        list.distinctBy { it.url }
    }

    override suspend fun getCompleted(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        val url = base + DynamicScraperRules.pagedPath(DynamicScraperRules.getRule(name, "completed_path", "/daftar-anime-2/?status=completed"), page)
        
        // Any network or parse failure yields an empty list instead of an exception, unlike
        // getOngoing and search.
        try {
            val html = NetworkClient.get(url, base)
            val doc = Jsoup.parse(html, base)
            val list = mutableListOf<Anime>()
            for (el in doc.select(".animepost, .animposx, article, .post-show ul li")) {
                val a = el.selectFirst(".thumb a, .animposx a, h2 a, a") ?: continue
                val href = a.attr("href").ifBlank { a.attr("abs:href") }
                val realHref = if (!href.startsWith("http")) "$base/${href.trimStart('/')}" else href
                
                val title = el.selectFirst(".title h2, .title h4, .entry-title, h2")?.text()?.trim()
                    ?: a.attr("title").ifBlank { a.text().trim() }
                    
                val img = el.selectFirst("img")
                val poster = extractPosterUrl(img, base)
                
                val score = el.selectFirst(".skor, .rating, .score")?.text()?.trim()?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }
                val type = el.selectFirst(".type, .metadata span:nth-child(2)")?.text()?.trim().orEmpty()
                
                if (title.isNotBlank() && realHref.isNotBlank()) {
                    list.add(
                        Anime(
                            title = title,
                            url = realHref,
                            posterUrl = poster,
                            provider = name,
                            type = type,
                            status = "Completed",
                            rating = score
                        )
                    )
                }
            }
            list.distinctBy { it.url }
        } catch (e: Exception) {
            emptyList()
        }
    }

    override suspend fun getEpisodes(animeUrl: String): List<Episode> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        // The anime page URL is fetched as given. Only episode hrefs are made absolute against the
        // base.
        val html = NetworkClient.get(animeUrl, base)
        val doc = Jsoup.parse(html, base)
        val list = mutableListOf<Episode>()
        
        // Select all episode elements
        for (el in doc.select(".lstepsiode.listeps ul li, .listeps ul li, .episodelst ul li")) {
            val a = el.selectFirst(".epsleft span.lchx a, .epsright span.eps a, a") ?: continue
            val href = a.attr("href").ifBlank { a.attr("abs:href") }
            val realHref = if (!href.startsWith("http")) "$base/${href.trimStart('/')}" else href
            
            val title = el.selectFirst(".epsleft span.lchx a")?.text()?.trim()
                ?: a.attr("title").ifBlank { a.text().trim() }
                
            // The numeric label is read first: "12" gives 12f, while "12 END" fails toFloatOrNull
            // and leaves 0f.
            val epsText = el.selectFirst(".epsright span.eps a, .eps")?.text()?.trim().orEmpty()
            var epNum = 0f
            if (epsText.isNotBlank()) {
                epNum = epsText.toFloatOrNull() ?: 0f
            }
            // Zero doubles as "unknown", so a real episode 0 also goes through the fallbacks.
            if (epNum == 0f) {
                // Fall back to the title, then to the "-episode-N" part of the URL
                val match = Regex("(?:episode|ep)\\s*(\\d+)", RegexOption.IGNORE_CASE).find(title)
                    ?: Regex("-episode-(\\d+)").find(realHref)
                // For example, the title "Naruto Ep 7" gives 7, and if the title has no number, a
                // URL ending "-episode-12/" gives 12. Unparseable digits leave 0f.
                if (match != null) {
                    epNum = match.groupValues[1].toFloatOrNull() ?: 0f
                }
            }
            
            // Entries whose number stays 0 are still kept, and sortedBy is stable, so they go
            // first in page order.
            if (realHref.isNotBlank()) {
                list.add(
                    Episode(
                        title = if (title.isBlank()) "Episode ${epNum.toInt()}" else title,
                        epNum = epNum,
                        url = realHref
                    )
                )
            }
        }
        // Sort ascending by episode number
        list.sortedBy { it.epNum }
    }

    /**
     * Any failure, including the base URL lookup, is logged and turned into null.
     */
    override suspend fun getAnimeDetails(animeUrl: String): Anime? = withContext(Dispatchers.IO) {
        try {
        val base = getBaseUrl()
        val html = NetworkClient.get(animeUrl, base)
        val doc = Jsoup.parse(html, base)
        
        // The "Nonton Anime" prefix is stripped case-insensitively. og:title is used only when no
        // heading element exists.
        val title = doc.selectFirst("h1.entry-title, .infoanime h1")?.text()?.replace(Regex("(?i)Nonton Anime"), "")?.trim()
            ?: doc.selectFirst("meta[property=og:title]")?.attr("content")?.trim().orEmpty()
            
        // The first match may be an img or a meta element, and both go to extractPosterUrl.
        val posterEl = doc.selectFirst(".thumb img, .infoanime .thumb img, meta[property=og:image], img[itemprop=image]")
        val poster = extractPosterUrl(posterEl, base)
        
        // All non-blank paragraphs are joined with blank lines between them. An empty result is
        // stored as null below.
        val synopsis = doc.select(".entry-content-single p, .desc p, .synopsis p, .entry-content p")
            .map { it.text().trim() }.filter { it.isNotBlank() }.joinToString("\n\n")
            
        // The label and its colon are removed, with ASCII or full-width colons accepted, before
        // the number is extracted. "Skor : 7.9" becomes "7.9".
        val scoreStr = doc.selectFirst(".rating strong, .rating-area strong, .skor, .spe span:contains(Skor), .spe span:contains(Score)")?.text()?.replace(Regex("(?i)(?:Skor|Score)\\s*[:：]"), "")?.trim()
        val score = scoreStr?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }
        
        // Keeps only the first run of four digits in the matched span, and null when there is
        // none.
        val releaseYear = doc.selectFirst(".spe span:contains(Rilis), .spe span:contains(Released), .spe span:contains(Musim)")?.text().orEmpty().let { Regex("\\d{4}").find(it)?.value }
        val status = doc.selectFirst(".spe span:contains(Status)")?.text()?.replace(Regex("(?i)Status\\s*[:：]"), "")?.trim()
        val type = doc.selectFirst(".spe span:contains(Type), .spe span:contains(Tipe)")?.text()?.replace(Regex("(?i)(?:Type|Tipe)\\s*[:：]"), "")?.trim()
        // The broad href selector can match genre links anywhere on the page, not only in the info
        // block.
        val genres = doc.select(".genre-info a, .infoanime .genre-info a, a[href*='/genre/']")
            .map { it.text().trim() }.filter { it.isNotBlank() }
            
        return@withContext Anime(
            title = title,
            url = animeUrl,
            posterUrl = poster,
            provider = name,
            type = type,
            status = status,
            synopsis = synopsis.takeIf { it.isNotBlank() },
            rating = score?.takeIf { it.isNotBlank() },
            genres = genres,
            year = releaseYear
        )
        } catch (e: Exception) {
            Log.e("SamehadakuProvider", "Error fetching anime details: ${e.message}", e)
            null
        }
    }

    /**
     * Candidates are collected from three sources in order: download boxes, AJAX player options
     * and embedded iframes. Nothing is resolved here. Each resolver lambda captures its own href
     * or parameters and runs only when invoked.
     */
    override suspend fun extractStreams(episode: Episode): List<StreamCandidate> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        val html = NetworkClient.get(episode.url, base)
        val doc = Jsoup.parse(html, base)
        val list = mutableListOf<StreamCandidate>()
        
        // 1. Download Links Parsing (Filedon, Pixeldrain, Gofile)
        val downloadBoxes = doc.select(".download-eps, .boxdl, #downloadb")
        for (box in downloadBoxes) {
            // The box title and per-row quality text together label each download candidate.
            val boxTitle = box.selectFirst("p b, .boxtitle")?.text()?.trim().orEmpty()
            for (li in box.select("li")) {
                val qualityChunk = li.selectFirst("strong")?.text()?.trim().orEmpty()
                for (anchor in li.select("span a")) {
                    val hosterName = anchor.text().trim()
                    val href = anchor.attr("href").ifBlank { anchor.attr("abs:href") }
                    // Blank links and in-page anchors are skipped.
                    if (href.isBlank() || href.startsWith("#")) continue
                    
                    // The hoster is recognised only by link text. Hosters matching none of the
                    // three branches add no candidate.
                    when {
                        hosterName.contains("Filedon", ignoreCase = true) -> {
                            list.add(
                                StreamCandidate(
                                    server = "Server Beta Direct 1 ($boxTitle $qualityChunk)",
                                    quality = qualityChunk,
                                    isHls = false,
                                    resolver = { resolveFiledon(href) }
                                )
                            )
                        }
                        hosterName.contains("Pixeldrain", ignoreCase = true) || hosterName.contains("Pdrain", ignoreCase = true) -> {
                            list.add(
                                StreamCandidate(
                                    server = "Server Beta Direct 2 ($boxTitle $qualityChunk)",
                                    quality = qualityChunk,
                                    isHls = false,
                                    resolver = { resolvePixeldrain(href) }
                                )
                            )
                        }
                        hosterName.contains("Gofile", ignoreCase = true) -> {
                            list.add(
                                StreamCandidate(
                                    server = "Server Beta Direct 3 ($boxTitle $qualityChunk)",
                                    quality = qualityChunk,
                                    isHls = false,
                                    resolver = { StreamResult(href, "") }
                                )
                            )
                        }
                    }
                }
            }
        }
        
        // 2. AJAX Player source servers (#server .east_player_option)
        val playerOptions = doc.select("#server .east_player_option, .server_option, [id^=player-option-]")
        for (option in playerOptions) {
            // A missing span gives the default name, which then decides the VIP filter, quality
            // and HLS guesses.
            val serverName = option.selectFirst("span")?.text()?.trim() ?: "Server Utama"
            if (serverName.contains("VIP", ignoreCase = true)) continue // Skip VIP servers
            
            val post = option.attr("data-post")
            val nume = option.attr("data-nume")
            val type = option.attr("data-type")
            
            // All three data attributes are needed for the player_ajax POST, so options missing
            // any of them are dropped.
            if (post.isNotBlank() && nume.isNotBlank() && type.isNotBlank()) {
                list.add(
                    StreamCandidate(
                        server = "Server Beta ($serverName)",
                        quality = if (serverName.contains("1080", false)) "1080p" 
                            else if (serverName.contains("480", false)) "480p" 
                            else "720p",
                        isHls = serverName.contains("hls", true) || serverName.contains("m3u8", true),
                        resolver = { resolvePlayerAjax(base, post, nume, type, episode.url) }
                    )
                )
            }
        }
        
        // 3. Direct Embedded Iframes
        for (iframe in doc.select(".player-area iframe, .responsive-embed-stream iframe, iframe[src*='embed'], iframe[src*='wibu']")) {
            val src = iframe.attr("src").ifBlank { iframe.attr("abs:src") }
            if (src.isBlank()) continue
            list.add(
                StreamCandidate(
                    server = "Server Beta Mirror",
                    quality = "Auto",
                    isHls = src.contains(".m3u8"),
                    resolver = { StreamResult(src, "") }
                )
            )
        }
        
        // The sort is stable on a Boolean and false comes before true. Non-HLS candidates go
        // first, and within each group the source order above is kept.
        list.sortWith(compareBy<StreamCandidate> { it.isHls })
        list
    }

    /**
     * Sends a form-encoded POST to the site's admin-ajax endpoint and returns the absolute src of
     * the first iframe in the reply. Any failure or a reply without an iframe gives null.
     */
    internal suspend fun resolvePlayerAjax(
        base: String,
        post: String,
        nume: String,
        type: String,
        epUrl: String
    ): StreamResult? = withContext(Dispatchers.IO) {
        try {
            // Ask the site's player endpoint for the embed of the chosen server
            val body = "action=player_ajax" +
                "&post=${URLEncoder.encode(post, "UTF-8")}" +
                "&nume=${URLEncoder.encode(nume, "UTF-8")}" +
                "&type=${URLEncoder.encode(type, "UTF-8")}"
            val connection = URL("$base/wp-admin/admin-ajax.php").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The episode page is sent as Referer with the request.
            connection.setRequestProperty("Referer", epUrl)
            val response = try {
                // The body must be written before the response is read. disconnect runs in finally
                // even when either step throws.
                connection.outputStream.use { it.write(body.toByteArray()) }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            // abs:src resolves a relative iframe src against the base, so the result is a full
            // URL.
            val src = Jsoup.parse(response, base).selectFirst("iframe")?.attr("abs:src").orEmpty()
            if (src.isBlank()) null else StreamResult(src, "")
        } catch (e: Exception) {
            null
        }
    }

    // Follows redirects and returns the final URL
    internal suspend fun curlRedirect(url: String, timeoutSec: Int = 5): String? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            // Seconds are converted to milliseconds: the default 5 gives 5000 ms each for connect
            // and read.
            connection.connectTimeout = timeoutSec * 1000
            connection.readTimeout = timeoutSec * 1000
            try {
                // Reading responseCode sends the request and follows redirects, so connection.url
                // then holds the last location. HttpURLConnection does not follow redirects that
                // switch protocol, so such a chain ends at the redirecting URL.
                connection.responseCode
                connection.url.toString()
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Follows the download link to its final page, fetches that page with finalUrl as both
     * arguments, and returns the first video source as an absolute URL. A failed redirect, fetch
     * or missing video gives null.
     */
    internal suspend fun resolveFiledon(rawHref: String): StreamResult? = withContext(Dispatchers.IO) {
        try {
            val finalUrl = curlRedirect(rawHref) ?: return@withContext null
            val doc = Jsoup.parse(NetworkClient.get(finalUrl, finalUrl), finalUrl)
            val src = doc.selectFirst("video source[src], video[src]")?.attr("abs:src").orEmpty()
            if (src.isBlank()) null else StreamResult(src, "")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Resolves by URL shape only, with no page fetch after the redirect. A final URL
     * ".../u/abc123?x=1" gives the id "abc123", and the stream becomes the API file URL for that
     * id. Other final URLs give null.
     */
    internal suspend fun resolvePixeldrain(rawHref: String): StreamResult? = withContext(Dispatchers.IO) {
        try {
            val finalUrl = curlRedirect(rawHref, 5)
            if (!finalUrl.isNullOrBlank() && finalUrl.contains("pixeldrain.com/u/")) {
                val fileId = finalUrl.substringAfter("pixeldrain.com/u/")
                    .substringBefore("/")
                    .substringBefore("?")
                    .substringBefore("#")
                    .trim()
                if (fileId.isNotBlank()) StreamResult("https://pixeldrain.com/api/file/$fileId", "") else null
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The day lists are not read from a schedule page. First-page ongoing titles are dealt out
     * round-robin by index, so with 9 titles Senin gets items 0 and 7, Selasa gets 1 and 8, and
     * the rest get one each.
     */
    override suspend fun getSchedule(): List<DailySchedule> = withContext(Dispatchers.IO) {
        val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
        // A linked map keeps the Senin-to-Minggu order for the final list.
        val map = linkedMapOf<String, MutableList<ScheduleAnime>>()
        for (day in days) {
            map[day] = mutableListOf()
        }
        
        // A failed fetch becomes an empty list, which yields an empty schedule rather than an
        // error.
        val ongoing = try {
            getOngoing(1)
        } catch (e: Exception) {
            emptyList()
        }
        
        if (ongoing.isNotEmpty()) {
            ongoing.forEachIndexed { index, anime ->
                val day = days[index % days.size]
                // getOngoing always sets status, so the "Ongoing" default matters only for other
                // Anime sources.
                val status = anime.status ?: "Ongoing"
                map[day]?.add(
                    ScheduleAnime(
                        title = anime.cleanTitle,
                        url = anime.url,
                        day = day,
                        posterUrl = anime.posterUrl,
                        episode = status,
                        provider = name
                    )
                )
            }
        }
        
        // Days that received no titles are left out, so fewer than seven entries come back when
        // there are under seven ongoing titles.
        days.mapNotNull { day ->
            val animeList = map[day].orEmpty()
            if (animeList.isEmpty()) null else DailySchedule(day, animeList)
        }
    }
}
