/*
 * Scrapes one drama website into the app's Anime, Episode, DailySchedule and StreamCandidate
 * models, asking DynamicDomainResolver for the site's base address on each call. The listing
 * methods try a fixed series of URLs and CSS selectors, stop at the first URL that yields cards,
 * and remove duplicates by URL. getEpisodes builds episode URLs whose query string carries
 * epIndex, slug, meta and the drama URL, and it stores the page's token and meta in metaCache.
 * extractStreams reads those parameters back and reuses the cache, fetching the drama page itself
 * only when the cache has no entry. getSchedule falls back to spreading ongoing titles across the
 * week when the schedule page yields nothing.
 */
package com.telriro.anindo.core.provider

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.DailySchedule
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.ScheduleAnime
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.network.NetworkClient
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * The name value is the key passed to the domain resolver, and it is stored as the provider on
 * every Anime and ScheduleAnime built here.
 */
class DramaidProvider : BaseProvider() {
    override val name = "dramaid"
    override val displayName = "Server Alpha"

    // Cache of values scraped from drama pages, so episode requests need no extra page fetch
    private val metaCache = ConcurrentHashMap<String, Pair<String, String>>() // slug -> (metaValue, token)

    /**
     * Other methods call this with no argument and rely on a default in the base class; pass true
     * to make the resolver look the domain up again.
     */
    override suspend fun getBaseUrl(forceRefresh: Boolean): String {
        return DynamicDomainResolver.resolve(name, forceRefresh)
    }

    /**
     * Tries the site's own search page first and the generic ?s= query second. A failure on one
     * endpoint is logged and the next is tried, so the result is an empty list only when neither
     * endpoint yields a titled card.
     */
    override suspend fun search(query: String): List<Anime> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        // Form-style encoding turns a space into a plus, so "my love" becomes "my+love".
        val encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
        val endpointsToTry = listOf(
            "$baseUrl/cari.html?q=$encodedQuery",
            "$baseUrl/?s=$encodedQuery"
        )

        val results = mutableListOf<Anime>()
        for (url in endpointsToTry) {
            try {
                val html = NetworkClient.get(url, referer = baseUrl)
                val doc = Jsoup.parse(html, baseUrl)
                // The comma-separated selectors cover several card layouts at once. Nested cards
                // can produce the same link twice, and distinctBy at the end removes the
                // duplicate.
                val cards = doc.select("article.movie-list-card, .movie-list-card, div.col-md-2 article, article[itemscope=itemscope], article.bs, .listupd article, .film-item")
                for (card in cards) {
                    val a = card.selectFirst("a.movie-list-card__media, a.tip, a[itemprop=url], h2 a, a") ?: continue
                    val href = a.attr("href").ifBlank { a.attr("abs:href") }
                    // A relative link is joined to the base, so "/nonton/abc/" becomes
                    // "$baseUrl/nonton/abc/".
                    val detailUrl = if (href.startsWith("http")) href else "$baseUrl/${href.trimStart('/')}"
                    val titleEl = card.selectFirst(".movie-list-card__title, h2[itemprop=headline], .tt, h2, .entry-title")
                    // The title comes from data-original-title, then the title attribute, then the
                    // element text, then the anchor's title. When all of these are blank, the card
                    // is dropped by the check below.
                    val title = (titleEl?.attr("data-original-title")?.takeIf { it.isNotBlank() }
                        ?: titleEl?.attr("title")?.takeIf { it.isNotBlank() }
                        ?: titleEl?.text()?.takeIf { it.isNotBlank() }
                        ?: a.attr("title")).trim()
                    val img = card.selectFirst("img")
                    val posterRaw = img?.attr("src") ?: ""
                    // The poster comes from src, then data-src, then data-lazy-src, which covers
                    // lazily loaded images whose src is empty.
                    val poster = posterRaw.ifBlank { img?.attr("data-src") ?: "" }.ifBlank { img?.attr("data-lazy-src") ?: "" }
                    val posterAbs = if (poster.startsWith("http")) poster else if (poster.isNotBlank()) "$baseUrl/${poster.trimStart('/')}" else null
                    
                    val ratingText = card.selectFirst(".rating, .numscore, .score, .gmr-rating-item, [class*='rating'], [class*='score']")?.text()?.trim()
                    // Keeps only the first number in the rating text, so "Rating 8.5/10" gives
                    // "8.5". Text with no digits gives a null rating.
                    val rating = ratingText?.let { match -> Regex("\\d+(?:\\.\\d+)?").find(match)?.value }
                    val status = card.selectFirst(".badge, .status, .epx, .bt .ep")?.text()?.trim() ?: "Tersedia"
                    
                    if (title.isNotBlank() && detailUrl.isNotBlank()) {
                        results.add(Anime(title, detailUrl, posterAbs, name, status = status, rating = rating))
                    }
                }
                // Moves on to the next endpoint only when this one produced no usable card,
                // including when it returned a page with no matches.
                if (results.isNotEmpty()) break // Success, stop trying further endpoints
            } catch (e: Exception) {
                Log.w("DramaidProvider", "Search error on $url: ${e.message}")
            }
        }
        // distinctBy keeps the first card seen for each URL, in page order.
        results.distinctBy { it.url }
    }

    /**
     * Works in two stages. The first reads a token from the ongoing list page and posts it to the
     * AJAX endpoint. The second, which runs only if the first produced nothing, scrapes several
     * listing URLs in turn.
     */
    override suspend fun getOngoing(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        val results = mutableListOf<Anime>()

        // 1. Try the AJAX ongoing endpoint
        try {
            // A page value of 1 or less maps to the unpaged list URL, so 0 and negative pages are
            // treated as the first page.
            val listPageUrl = if (page <= 1) "$baseUrl/drama-ongoing/" else "$baseUrl/drama-ongoing/page/$page/"
            val listHtml = NetworkClient.get(listPageUrl, referer = baseUrl)
            
            // Regex to extract dynamic token_now value from page source
            val tokenMatch = Regex("""var\s+token_now\s*=\s*["']([^"']+)["']""").find(listHtml)
            // Without a token_now value in the page, the AJAX request is skipped and the fallback
            // scrape below does the work.
            if (tokenMatch != null) {
                val tokenNow = tokenMatch.groupValues[1]
                val postBody = FormBody.Builder()
                    .add("token", tokenNow)
                    .add("page", page.toString())
                    .build()
                
                // The Referer is the list page the token came from, and the header set matches
                // what an in-page XMLHttpRequest would send.
                val request = Request.Builder()
                    .url("$baseUrl/ajax/drama/ongoing.php")
                    .post(postBody)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                    .header("Referer", listPageUrl)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .build()
                
                // execute() blocks, which is acceptable inside the IO dispatcher. use closes the
                // response. The HTTP status is not checked, so an error page is simply parsed and
                // yields no cards.
                val response = NetworkClient.client.newCall(request).execute()
                val html = response.use { it.body?.string() }.orEmpty()
                
                if (html.isNotBlank()) {
                    val doc = Jsoup.parse(html, baseUrl)
                    val cards = doc.select("article.movie-list-card, .movie-list-card")
                    for (card in cards) {
                        val a = card.selectFirst("a.movie-list-card__media, a") ?: continue
                        val href = a.attr("href").ifBlank { a.attr("abs:href") }
                        val detailUrl = if (href.startsWith("http")) href else "$baseUrl/${href.trimStart('/')}"
                        val titleEl = card.selectFirst(".movie-list-card__title")
                        val title = (titleEl?.attr("data-original-title")?.takeIf { it.isNotBlank() }
                            ?: titleEl?.attr("title")?.takeIf { it.isNotBlank() }
                            ?: titleEl?.text()?.takeIf { it.isNotBlank() }
                            ?: a.attr("title")).trim()
                        val img = card.selectFirst("img")
                        val posterRaw = img?.attr("src") ?: ""
                        val poster = posterRaw.ifBlank { img?.attr("data-src") ?: "" }.ifBlank { img?.attr("data-lazy-src") ?: "" }
                        val posterAbs = if (poster.startsWith("http")) poster else if (poster.isNotBlank()) "$baseUrl/${poster.trimStart('/')}" else null
                        // The status comes from the card's badge text, or "Ongoing" when the card
                        // has none.
                        val status = card.selectFirst(".badge")?.text()?.trim() ?: "Ongoing"
                        val ratingText = card.selectFirst(".rating, .numscore, .score, .gmr-rating-item, [class*='rating'], [class*='score']")?.text()?.trim()
                        val rating = ratingText?.let { match -> Regex("\\d+(?:\\.\\d+)?").find(match)?.value }
                        
                        if (title.isNotBlank() && detailUrl.isNotBlank()) {
                            results.add(Anime(title, detailUrl, posterAbs, name, status = status, rating = rating))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("DramaidProvider", "AJAX ongoing failed: ${e.message}")
        }

        // 2. Fallback to scraping the listing pages
        if (results.isEmpty()) {
            // Reached both when the AJAX branch threw and when it returned no cards. Page 1 gets
            // four candidate URLs, ending with the home page, and later pages get two.
            val urlsToTry = if (page <= 1) {
                listOf(
                    "$baseUrl/drama-ongoing/",
                    "$baseUrl/list/1",
                    "$baseUrl/series/?status=ongoing&order=update",
                    "$baseUrl/"
                )
            } else {
                listOf(
                    "$baseUrl/drama-ongoing/page/$page/",
                    "$baseUrl/series/page/$page/?status=ongoing&order=update"
                )
            }
            for (url in urlsToTry) {
                try {
                    val html = NetworkClient.get(url, referer = baseUrl)
                    val doc = Jsoup.parse(html, baseUrl)
                    // This selector set adds the older theme layouts (itemscope articles, .bs,
                    // .listupd) that the AJAX markup does not use.
                    val cards = doc.select("article.movie-list-card, .movie-list-card, article[itemscope=itemscope], article.bs, .listupd article")
                    for (card in cards) {
                        val a = card.selectFirst("a.tip, a[itemprop=url], h2 a, a") ?: continue
                        val href = a.attr("href").ifBlank { a.attr("abs:href") }
                        val detailUrl = if (href.startsWith("http")) href else "$baseUrl/${href.trimStart('/')}"
                        val titleEl = card.selectFirst(".movie-list-card__title, h2[itemprop=headline], .tt, h2, .entry-title")
                        val title = (titleEl?.attr("data-original-title")?.takeIf { it.isNotBlank() }
                            ?: titleEl?.attr("title")?.takeIf { it.isNotBlank() }
                            ?: titleEl?.text()?.takeIf { it.isNotBlank() }
                            ?: a.attr("title")).trim()
                        val img = card.selectFirst("img")
                        val posterRaw = img?.attr("src") ?: ""
                        val poster = posterRaw.ifBlank { img?.attr("data-src") ?: "" }.ifBlank { img?.attr("data-lazy-src") ?: "" }
                        val posterAbs = if (poster.startsWith("http")) poster else if (poster.isNotBlank()) "$baseUrl/${poster.trimStart('/')}" else null
                        // Unlike the other listings, the rating text is passed on as scraped, with
                        // no number extraction.
                        val ratingText = card.selectFirst(".rating, .numscore")?.text()?.trim()
                        val status = card.selectFirst(".badge, .status, .epx, .bt .ep")?.text()?.trim() ?: "Ongoing"
                        if (title.isNotBlank() && detailUrl.isNotBlank()) {
                            results.add(Anime(title, detailUrl, posterAbs, name, status = status, rating = ratingText))
                        }
                    }
                    // Stops at the first URL that produced cards, so later URLs are not fetched.
                    if (results.isNotEmpty()) break
                } catch (e: Exception) {
                }
            }
        }
        results.distinctBy { it.url }
    }

    /**
     * Tries the completed listings in order and stops at the first URL with cards. Every item is
     * marked type "Drama" and status "Completed" whatever the card shows.
     */
    override suspend fun getCompleted(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        val results = mutableListOf<Anime>()
        val urls = if (page <= 1) {
            listOf(
                "$baseUrl/completed-drama/",
                "$baseUrl/series/?status=completed&order=update",
                "$baseUrl/drama-completed/"
            )
        } else {
            listOf(
                "$baseUrl/completed-drama/page/$page/",
                "$baseUrl/series/page/$page/?status=completed&order=update"
            )
        }
        for (url in urls) {
            try {
                val html = NetworkClient.get(url, referer = baseUrl)
                val doc = Jsoup.parse(html, baseUrl)
                // The selector includes bare article and .entry, so almost any article on the page
                // counts as a card. Items without a title or link are filtered out below.
                val cards = doc.select(".listupd article, .items article, article, .post-item, .entry")
                for (card in cards) {
                    val a = card.selectFirst("a.tip, a[itemprop=url], h2 a, a") ?: continue
                    val href = a.attr("href").ifBlank { a.attr("abs:href") }
                    val detailUrl = if (href.startsWith("http")) href else "$baseUrl/${href.trimStart('/')}"
                    // The title falls back to the anchor text when no title element exists, which
                    // can be blank and then drops the card.
                    val title = card.selectFirst(".entry-title, .title, h2")?.text()?.trim() ?: a.text().trim()
                    // Here the poster is built by the base class helper, not by the inline
                    // src/data-src chain used in the other listings.
                    val posterUrl = extractPosterUrl(card.selectFirst("img"), baseUrl)
                    val ratingText = card.selectFirst(".rating, .score, .gmr-rating-item")?.text()?.trim()
                    val rating = ratingText?.let { match -> Regex("\\d+(?:\\.\\d+)?").find(match)?.value }
                    if (title.isNotBlank() && detailUrl.isNotBlank()) {
                        results.add(Anime(title, detailUrl, posterUrl, name, type = "Drama", status = "Completed", rating = rating))
                    }
                }
                if (results.isNotEmpty()) break
            } catch (e: Exception) {
            }
        }
        results.distinctBy { it.url }
    }

    /**
     * Errors are not caught here, so a failed page fetch reaches the caller as an exception. The
     * modal's button grid is preferred, and link scraping runs only when the modal yields nothing.
     */
    override suspend fun getEpisodes(dramaUrl: String): List<Episode> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        val html = NetworkClient.get(dramaUrl, referer = baseUrl)
        val doc = Jsoup.parse(html, baseUrl)
        val episodes = mutableListOf<Episode>()

        // The slug comes from the page script's link variable, or else from the last path segment,
        // so ".../nonton/my-drama/" gives "my-drama".
        val slug = Regex("""var\s+link\s*=\s*['"]([^'"]+)['"]""").find(html)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
            ?: dramaUrl.trimEnd('/').substringAfterLast('/')

        // Extract dynamic token and meta value from page source to cache immediately
        val token = Regex("""var\s+token\s*=\s*['"]([^'"]+)['"]""").find(html)?.groupValues?.get(1).orEmpty()
        val metaValue = Regex("""var\s+meta\s*=\s*['"]([^'"]+)['"]""").find(html)?.groupValues?.get(1).orEmpty()
        // The cache is written only when both values were found, so a page missing either one
        // leaves any earlier entry as it was.
        if (token.isNotBlank() && metaValue.isNotBlank()) {
            metaCache[slug] = Pair(metaValue, token)
        }

        // 1. First check button grid containing data-episode
        val modal = doc.selectFirst("#modalPilihEpisode")
        // Each item in the episode-picker modal becomes one episode. Its number comes from
        // data-episode, or from its 1-based position when that attribute is missing or not an
        // integer.
        if (modal != null) {
            val items = modal.select(".episode-pick-item, button[data-episode]")
            var uiIndex = 0
            for (item in items) {
                uiIndex++
                val epNumStr = item.attr("data-episode").trim()
                val epLabel = item.attr("data-ep-label").trim().ifBlank { item.text().trim() }
                // For example, the third button with no data-episode gets the number 3.
                val episodeNum = epNumStr.toIntOrNull() ?: uiIndex
                val displayName = epLabel.ifBlank { "Episode $episodeNum" }
                // The display number prefers "Episode 12" or "Ep 12.5" in the label, then any
                // number in the label, then the data number. A label "Ep 7" on a button with
                // data-episode "8" shows 7.0, while the URL uses 8.
                val displayNum = Regex("""(?i)(?:episode|ep)\s*(\d+(?:\.\d+)?)""").find(displayName)?.groupValues?.get(1)?.toFloatOrNull()
                    ?: Regex("""(\d+(?:\.\d+)?)""").find(displayName)?.groupValues?.get(1)?.toFloatOrNull()
                    ?: episodeNum.toFloat()
                // extractStreams later reads epIndex, slug and dramaUrl back from this query
                // string, so these parameter names must stay in step with that method.
                val stableUrl = "$baseUrl/watch-lite/$slug/$episodeNum?epIndex=$episodeNum&slug=$slug&meta=$metaValue&dramaUrl=" + URLEncoder.encode(dramaUrl, StandardCharsets.UTF_8.toString())
                episodes.add(Episode(displayName, displayNum, stableUrl))
            }
        }

        // 2. Fallback to classic list/links parsing
        if (episodes.isEmpty()) {
            // This fallback runs only when the modal was absent or empty, and it scans several
            // theme layouts plus any link whose href looks like an episode.
            val episodeLinks = doc.select(".eplister ul li a, ul.episodios li a, .episodelist ul li a, div[class*='episode'] a, a[href*='-episode-'], a[href*='/episode/']")
            val seenUrls = mutableSetOf<String>()
            for (link in episodeLinks) {
                val href = link.attr("href").ifBlank { link.attr("abs:href") }
                val epUrl = if (href.startsWith("http")) href else "$baseUrl/${href.trimStart('/')}"
                val rawEpName = link.selectFirst(".epl-title, .epl-num, span")?.text()?.trim() ?: link.text().trim()
                // A set's add returns false for a URL already seen, so each episode URL is kept
                // once, in first-seen order.
                if (!seenUrls.add(epUrl)) continue
                // Links that point back to the drama page itself are not treated as episodes.
                if (epUrl.isBlank() || epUrl == dramaUrl) continue
                
                val cleanName = if (rawEpName.isNotBlank()) {
                    rawEpName.replace("Subtitle Indonesia", "", ignoreCase = true)
                             .replace("Sub Indo", "", ignoreCase = true).trim()
                } else "Episode"
                
                // The number comes from the name ("Episode 3"), then from the URL
                // ("...-episode-3"), then from trailing digits ("/3/"). When none match it
                // defaults to 1, so several unnumbered links all become episode 1.
                val epNumMatch = Regex("""(?i)(?:episode|ep)\s*(\d+(?:\.\d+)?)""").find(rawEpName)
                    ?: Regex("""(?i)(?:episode|ep)-(\d+(?:\.\d+)?)""").find(epUrl)
                    ?: Regex("""(\d+)/?$""").find(epUrl)
                val epNum = epNumMatch?.groupValues?.get(1)?.toFloatOrNull() ?: 1f
                
                episodes.add(Episode(cleanName.ifBlank { "Episode $epNum" }, epNum, epUrl))
            }
        }

        // sortBy is stable, so episodes with equal numbers keep their page order.
        if (episodes.size > 1) {
            episodes.sortBy { it.epNum }
        }
        episodes
    }

    /**
     * Gathers candidates in four steps: recover the episode index and cache key from the URL, call
     * the JSON episode API with the cached token, read the iframe of each watch page, and finally,
     * only if nothing was found, parse the episode page directly. Each candidate carries a lambda
     * that produces its StreamResult.
     */
    override suspend fun extractStreams(episode: Episode): List<StreamCandidate> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        val candidates = mutableListOf<StreamCandidate>()
        
        // 1. Get parameters and caching keys
        val parsedUri = Uri.parse(episode.url)
        // The index comes from the epIndex query parameter, or else from a "/watch-xxx/slug/N"
        // path.
        val epIndexStr = parsedUri.getQueryParameter("epIndex") ?: Regex("""(?i)/watch-[^/]+/([^/]+)/(\d+)""").find(episode.url)?.groupValues?.get(2)
        // Without either, the episode number is truncated and raised to at least 1, so 12.5
        // becomes 12 and 0 becomes 1.
        var epIndex = epIndexStr?.toIntOrNull() ?: episode.epNum.toInt().coerceAtLeast(1)
        val slugRaw = parsedUri.getQueryParameter("slug") ?: (Regex("""(?i)/watch-[^/]+/([^/]+)/""").find(episode.url)?.groupValues?.get(1) ?: episode.url.trimEnd('/').substringAfterLast('/'))
        // Strips an episode suffix and an .htm/.html ending so the key matches the slug
        // getEpisodes cached, for example "my-drama-episode-5" becomes "my-drama".
        val cacheKey = slugRaw.replace(Regex("""(?i)-episode-\d+.*$"""), "")
            .replace(Regex("""\.html?$"""), "")
            
        // When the URL carries no dramaUrl parameter, or decoding it fails, a "/nonton/<key>/"
        // page URL is built from the cache key.
        val dramaUrl = parsedUri.getQueryParameter("dramaUrl")?.let { 
            try { URLDecoder.decode(it, StandardCharsets.UTF_8.toString()) } catch (e: Exception) { null }
        } ?: "$baseUrl/nonton/$cacheKey/"

        // 2. Get or query the dynamic metadata cache for tokens
        var meta = metaCache[cacheKey]
        // On a cache miss the drama page is fetched to obtain token and meta, and the result is
        // cached for later episodes of the same drama.
        if (meta == null) {
            try {
                val pageHtml = NetworkClient.get(dramaUrl, baseUrl)
                val token = Regex("""var\s+token\s*=\s*['"]([^'"]+)['"]""").find(pageHtml)?.groupValues?.get(1).orEmpty()
                val metaValue = Regex("""var\s+meta\s*=\s*['"]([^'"]+)['"]""").find(pageHtml)?.groupValues?.get(1).orEmpty()
                if (token.isNotBlank() && metaValue.isNotBlank()) {
                    meta = Pair(metaValue, token)
                    metaCache[cacheKey] = meta
                }
                
                // Override epIndex using the data-episode number from the episode modal
                if (epIndexStr == null) {
                    // This runs only when the URL gave no index. It finds the modal button whose
                    // label number equals the episode number and uses that button's data-episode,
                    // or its position. For example, a label "Episode 3" with data-episode "17"
                    // sets epIndex to 17.
                    val doc = Jsoup.parse(pageHtml)
                    val modal = doc.selectFirst("#modalPilihEpisode")
                    if (modal != null) {
                        var uiIdx = 0
                        for (item in modal.select(".episode-pick-item, button[data-episode]")) {
                            uiIdx++
                            val labelText = item.attr("data-ep-label").ifBlank { item.text() }
                            val labelNum = Regex("""\d+""").find(labelText)?.value?.toIntOrNull()
                            if (labelNum == episode.epNum.toInt()) {
                                val dataEpNum = item.attr("data-episode").toIntOrNull()
                                epIndex = dataEpNum ?: uiIdx
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) { Log.w("DramaidProvider", "Failed fetching drama metadata: ${e.message}") }
        }

        meta?.let { (metaValue, token) ->
            val epCandidates = listOf(epIndex, episode.epNum.toInt()).distinct().filter { it > 0 }
            var jsonResp: JSONObject? = null
            for (epNum in epCandidates) {
                try {
                    val postBody = FormBody.Builder()
                        .add("token", token)
                        .add("meta", metaValue)
                        .add("episode", epNum.toString())
                        .build()
                    
                    val request = Request.Builder()
                        .url("$baseUrl/myapi/episode_detail.php")
                        .post(postBody)
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                        .header("Referer", dramaUrl)
                        .header("X-Requested-With", "XMLHttpRequest")
                        .build()
                    
                    val response = NetworkClient.client.newCall(request).execute()
                    val body = response.use { it.body?.string() }.orEmpty()
                    if (body.isNotBlank()) {
                        // A body that is not JSON throws here, and the catch below moves on to the
                        // next candidate number.
                        val json = JSONObject(body)
                        // Only a response with status 1 is accepted, and the first accepted
                        // response ends the loop.
                        if (json.optInt("status", 0) == 1) {
                            jsonResp = json
                            break
                        }
                    }
                } catch (e: Exception) {
                    Log.w("DramaidProvider", "episode_detail API attempt $epNum failed: ${e.message}")
                }
            }
            jsonResp?.let { json ->
                // --- Server Alpha 1: Fast CDN MP4 ---
                val imgPath = json.optString("img").trim()
                if (imgPath.isNotBlank() && imgPath.contains("/images/")) {
                    // The video path is derived from the image path, so ".../images/abc.jpg"
                    // becomes ".../files/abc".
                    val videoFilePath = imgPath.replace("/images/", "/files/").replace(".jpg", "")
                    // The lambda only wraps the URL computed above, and no further request is made
                    // when it runs.
                    candidates.add(StreamCandidate("Server Alpha 1", "Fast CDN (Direct MP4)", false) {
                        StreamResult(url = videoFilePath, referer = baseUrl)
                    })
                }
                // --- Server Alpha 2: High Speed Premium Stream ---
                val premStream = json.optString("streaming_premium").trim()
                if (premStream.isNotBlank() && premStream.startsWith("http")) {
                    candidates.add(StreamCandidate("Server Alpha 2", "Full HD (Premium CDN)", false) {
                        StreamResult(url = premStream, referer = baseUrl)
                    })
                }
            }
        }

        // 3. Server Alpha 3 & 4 via the iframes of the watch pages
        val servers = listOf(
            Triple("Server Alpha 3", "watch-lite", true),
            Triple("Server Alpha 4", "watch-max", true)
        )
        // Both watch pages are fetched even when the API already produced candidates. They are
        // addressed by cache key and epIndex, not by the episode URL.
        for ((sName, sPath, isHls) in servers) {
            val lookupUrl = "$baseUrl/$sPath/$cacheKey/$epIndex"
            try {
                val iframeHtml = NetworkClient.get(lookupUrl, referer = dramaUrl)
                val iframeDoc = Jsoup.parse(iframeHtml)
                val iframeUrl = iframeDoc.selectFirst("iframe")?.attr("src")
                if (!iframeUrl.isNullOrBlank()) {
                    val parsedIframe = Uri.parse(iframeUrl)
                    val encoded = parsedIframe.getQueryParameter("url")
                    if (!encoded.isNullOrBlank()) {
                        // Base64 Decode
                        val paddedEncoded = encoded + "=".repeat((4 - encoded.length % 4) % 4)
                        // Malformed Base64 throws here, and the catch below skips that server.
                        val decodedBytes = Base64.decode(paddedEncoded, Base64.URL_SAFE)
                        val embedUrlStr = String(decodedBytes, StandardCharsets.UTF_8).trim()
                        // Only decoded values that start with http become candidates.
                        if (embedUrlStr.startsWith("http")) {
                            // Both entries in the server list set isHls to true, so each gets the
                            // HLS quality label.
                            val qualityName = if (isHls) "Adaptive HD (HLS)" else "Fast Direct (MP4)"
                            candidates.add(StreamCandidate(sName, qualityName, isHls || embedUrlStr.contains(".m3u8")) {
                                StreamResult(url = embedUrlStr, referer = baseUrl, isHls = isHls)
                            })
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        // 4. Fallback: direct page video parsing if no candidates were found
        if (candidates.isEmpty()) {
            // This runs only when every earlier step failed. It fetches the episode URL itself,
            // which for modal-built episodes is the watch-lite page.
            try {
                val epHtml = NetworkClient.get(episode.url, baseUrl)
                val epDoc = Jsoup.parse(epHtml, baseUrl)
                val vidSrc = epDoc.selectFirst("video source")?.attr("src") ?: epDoc.selectFirst("video")?.attr("src")
                if (!vidSrc.isNullOrBlank()) {
                    val finalSrc = if (vidSrc.startsWith("//")) "https:$vidSrc" else vidSrc
                    candidates.add(StreamCandidate("Server Alpha Direct", "Auto HD", finalSrc.contains(".m3u8")) {
                        StreamResult(url = finalSrc, referer = episode.url)
                    })
                }
                val htmlEmbeds = epDoc.select("iframe[src]")
                // The counter advances before the filter, so names follow iframe position: a
                // comments iframe first and a player second produces "Server Alpha 2".
                var serverIndex = 0
                for (iframe in htmlEmbeds) {
                    serverIndex++
                    val src = iframe.attr("src").ifBlank { iframe.attr("abs:src") }
                    // Iframes for comments, social widgets and YouTube are not offered as streams.
                    if (src.isBlank() || src.contains("disqus") || src.contains("facebook") || src.contains("youtube")) continue
                    val finalSrc = if (src.startsWith("//")) "https:$src" else src
                    candidates.add(StreamCandidate("Server Alpha $serverIndex", "Auto HD", finalSrc.contains(".m3u8")) {
                        // Resolving the iframe is deferred until the lambda runs, so building this
                        // list makes no request for it.
                        resolveIframeStream(finalSrc, episode.url)
                    })
                }
            } catch (e: Exception) {
                Log.w("DramaidProvider", "Fallback extraction error: ${e.message}")
            }
        }
        candidates
    }

    /**
     * Moves the resolver block onto the IO dispatcher so callers can use it from any coroutine
     * context.
     */
    internal suspend fun resolveIframeStream(iframeUrl: String, referer: String): StreamResult = withContext(Dispatchers.IO) {
        resolveIframeStreamBlock(iframeUrl, referer)
    }

    /**
     * Returns one DailySchedule per day, Monday to Sunday in Indonesian day names, in that fixed
     * order.
     */
    override suspend fun getSchedule(): List<DailySchedule> = withContext(Dispatchers.IO) {
        val baseUrl = getBaseUrl()
        val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
        val map = mutableMapOf<String, MutableList<ScheduleAnime>>()
        // Every day is pre-filled with an empty list, so each day appears in the result even when
        // it has no titles.
        days.forEach { map[it] = mutableListOf() }

        try {
            val html = NetworkClient.get("$baseUrl/jadwal.html", referer = baseUrl)
            val doc = Jsoup.parse(html, baseUrl)
            val dayLabels = doc.select(".jdw-day-label")
            for (label in dayLabels) {
                // A label is matched to the first day name it contains, ignoring case. Labels with
                // no day name are skipped.
                val day = days.find { label.text().trim().contains(it, ignoreCase = true) } ?: continue
                // The cards are looked up inside the label's parent first, then among the label's
                // following siblings.
                val container = label.parent()?.selectFirst(".jdw-day-cards") ?: label.nextElementSiblings().find { it.hasClass("jdw-day-cards") } ?: continue
                val cards = container.select(".jdw-card")
                for (card in cards) {
                    // Each schedule card is itself the link, so the href is read from the card
                    // element.
                    val href = card.attr("href").ifBlank { card.attr("abs:href") }
                    val detailUrl = if (href.startsWith("http")) href else "$baseUrl/${href.trimStart('/')}"
                    val title = card.selectFirst(".jdw-card-title, p, h4, .title")?.text()?.trim().orEmpty()
                    val img = card.selectFirst("img")
                    val posterRaw = img?.attr("src") ?: ""
                    val poster = posterRaw.ifBlank { img?.attr("data-src") ?: "" }.ifBlank { img?.attr("data-lazy-src") ?: "" }
                    val posterAbs = if (poster.startsWith("http")) poster else if (poster.isNotBlank()) "$baseUrl/${poster.trimStart('/')}" else null
                    val time = card.selectFirst(".jdw-card-time-badge")?.text()?.trim().orEmpty()
                    val progress = card.selectFirst(".jdw-card-ep-progress")?.text()?.trim() ?: "Ongoing"
                    
                    if (title.isNotBlank() && detailUrl.isNotBlank()) {
                        map[day]?.add(ScheduleAnime(title, detailUrl, day, posterAbs, time, progress, name))
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("DramaidProvider", "Error parsing schedule: ${e.message}")
        }

        val totalScheduled = map.values.sumOf { it.size }
        // Only when the page gave nothing at all are ongoing titles spread round-robin over the
        // week: index 0 goes to Senin, index 7 goes to Senin again and index 8 goes to Selasa.
        // These fallback entries have an empty time.
        if (totalScheduled == 0) {
            val ongoingDramas = getOngoing()
            ongoingDramas.forEachIndexed { index, anime ->
                val day = days[index % days.size]
                map[day]?.add(ScheduleAnime(anime.title, anime.url, day, anime.posterUrl, "", anime.status ?: "Ongoing", name))
            }
        }

        // Mapping over days, not over the map, keeps the Monday-first order in the result.
        days.map { day -> DailySchedule(day, map[day].orEmpty()) }
    }

    /**
     * Any failure, whether network, parsing or domain resolution, returns null instead of
     * throwing.
     */
    override suspend fun getDramaDetails(dramaUrl: String): Anime? = withContext(Dispatchers.IO) {
        try {
            val baseUrl = getBaseUrl()
            val html = NetworkClient.get(dramaUrl, referer = baseUrl)
            val doc = Jsoup.parse(html, baseUrl)

            val title = doc.selectFirst("h1.entry-title, h1")?.text()?.trim().orEmpty()
            val synopsis = doc.selectFirst(".entry-content p, .synopsis, #sinopsis, .sinopsis p, .desc")?.text()?.trim().orEmpty()
            
            val thumb = doc.selectFirst(".thumb img, .poster img, img.wp-post-image")
            // The poster comes from data-src first here, then data-lazy-src, then src, then the
            // og:image meta tag.
            val poster = (thumb?.attr("data-src") ?: "")
                .ifBlank { thumb?.attr("data-lazy-src") ?: "" }
                .ifBlank { thumb?.attr("src") ?: "" }
                .ifBlank { doc.selectFirst("meta[property='og:image']")?.attr("content") ?: "" }
            // A protocol-relative poster gets https:, an absolute one is kept, and a relative one
            // is joined to the base.
            val posterUrl = when {
                poster.startsWith("//") -> "https:$poster"
                poster.startsWith("http") -> poster
                poster.isNotBlank() -> "$baseUrl/${poster.trimStart('/')}"
                else -> null
            }
            
            val ratingText = doc.selectFirst(".rating, .numscore, .score, .gmr-rating-item, [itemprop='ratingValue'], .post-ratings strong, .star-rating")?.text()?.trim()
            val rating = ratingText?.let { match -> Regex("\\d+(?:\\.\\d+)?").find(match)?.value }
            
            // The year comes from a year element, or else from the first 19xx or 20xx year written
            // in the title.
            val year = doc.selectFirst(".year, .release-year, a[href*='/year/']")?.text()?.trim() 
                       ?: Regex("\\b(19\\d{2}|20\\d{2})\\b").find(title)?.value
            
            val genres = doc.select(".genre-info a, .genres a, .genxed a").map { it.text().trim() }.filter { it.isNotBlank() }
            
            val statusText = doc.selectFirst(".status, span:contains(Status), .spe span:contains(Status), tr:contains(Status) td:last-child")?.text()?.trim()
            // A URL containing /movie/ or a genre named "Movie" marks the item as a movie.
            val isMovie = dramaUrl.contains("/movie/", ignoreCase = true) || genres.any { it.equals("Movie", ignoreCase = true) }
            // "Ongoing" wins when the text says so. Otherwise a non-movie whose text mentions
            // neither Completed nor Tamat, including missing text, counts as ongoing. For example,
            // a drama with no status gives Ongoing, a movie with no status gives Completed and
            // "Status: Tamat" gives Completed.
            val status = if (statusText?.contains("Ongoing", ignoreCase = true) == true || 
                             (statusText?.contains("Completed", ignoreCase = true) != true && 
                              statusText?.contains("Tamat", ignoreCase = true) != true && 
                              !isMovie)) "Ongoing" else "Completed"
            
            val type = if (isMovie) "Movie" else "Drama"

            Anime(
                title = title,
                url = dramaUrl,
                posterUrl = posterUrl,
                provider = name,
                type = type,
                status = status,
                synopsis = synopsis,
                rating = rating,
                genres = genres,
                year = year
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Anime details use the same drama page parser.
     */
    override suspend fun getAnimeDetails(animeUrl: String): Anime? = getDramaDetails(animeUrl)
}
