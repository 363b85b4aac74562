/*
 * Scrapes a film and series site whose base address is resolved at run time, and turns its
 * listing, detail and player pages into the app's Anime, Episode, StreamCandidate and category
 * models. Each public method resolves the base URL, fetches pages with NetworkClient using that
 * base as the second argument, and parses them with Jsoup on the IO dispatcher. The listing
 * methods share one card-parsing pattern: find a link and title, clean the title with
 * TitleSanitizer, join relative hrefs and poster paths onto the base, and drop duplicate URLs. A
 * typical flow runs a listing or search call, then getMovieDetails, getEpisodes and finally
 * extractStreams on a chosen episode. Network and parse failures are caught, so callers get empty
 * lists, partial lists or null instead of exceptions.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.BoxOfficeMovie
import com.telriro.anindo.core.model.DailySchedule
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MovieCategoryGroup
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.network.NetworkClient
import com.telriro.anindo.core.provider.decryptor.PutarinDecryptor
import com.telriro.anindo.core.provider.extractor.MediaStreamExtractor
import com.telriro.anindo.core.util.TitleSanitizer
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Holds no mutable state of its own; each call asks getBaseUrl() afresh, so results follow
 * whatever base the resolver returns at that moment.
 */
class Lk21Provider : BaseProvider() {

    /**
     * This key is passed to DynamicDomainResolver and stamped as provider on every Anime and
     * BoxOfficeMovie built here, so changing it changes both the domain lookup and the provider
     * the built items name.
     */
    override val name: String = "lk21"
    override val displayName: String = "Server Beta"

    /**
     * forceRefresh is passed straight through; the other methods call getBaseUrl() with no
     * argument and so use the default value that Kotlin carries over from the overridden
     * declaration.
     */
    override suspend fun getBaseUrl(forceRefresh: Boolean): String = DynamicDomainResolver.resolve(name, forceRefresh)

    /**
     * Builds one search URL from the URL-encoded query; URLEncoder turns spaces into plus signs,
     * so "spider man" becomes "/?s=spider+man". An exception partway through keeps the items
     * already collected, so partial results can come back.
     */
    override suspend fun search(query: String): List<Anime> = withContext(Dispatchers.IO) {
        val currentBase = getBaseUrl()
        val targetUrl = "$currentBase/?s=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
        val parsedList = mutableListOf<Anime>()
        try {
            val html = NetworkClient.get(targetUrl, currentBase)
            val doc = Jsoup.parse(html, currentBase)
            
            // The selector is broad and includes the bare article tag, so a card and a link nested
            // inside it can both match, and the same link can be collected twice; the distinctBy
            // at the end removes those repeats.
            val elements = doc.select(".idlx-kartu, a[href*='/film/'], main#main article, article.item-list, .content-poster article, article")
            for (el in elements) {
                // Prefers a heading or anchor inside the card. When the matched element is itself
                // an anchor with none of these children, the element is used directly and its own
                // href and text are read.
                val linkEl = el.selectFirst("h3, h2.entry-title a, a.tip, a") ?: el
                var href = linkEl.attr("href")
                if (href.isBlank()) href = linkEl.attr("abs:href")
                if (href.isNotBlank() && !href.startsWith("http")) {
                    href = "$currentBase/" + href.trimStart('/')
                }

                var title = linkEl.text().trim()
                if (title.isBlank()) {
                    title = el.selectFirst("h3, h2, .title")?.text()?.trim() ?: ""
                }
                
                // Skips cards with no title and navigation tiles whose whole text is "Film" or
                // "Lihat semua", compared without case.
                if (title.isBlank() || title.equals("Film", ignoreCase = true) || title.equals("Lihat semua", ignoreCase = true)) continue
                
                // TitleSanitizer returns both a cleaned title and any year it pulled out; a title
                // that cleans down to blank is skipped.
                val cleaned = TitleSanitizer.clean(title)
                val cleanTitle = cleaned.title
                if (cleanTitle.isBlank()) continue

                val imgEl = el.selectFirst("img")
                // Lazy-loaded images may keep the real path only in data-src, so that attribute is
                // tried when src is blank. A card with neither gets a null poster, not an empty
                // string.
                var poster = imgEl?.attr("src") ?: ""
                if (poster.isBlank()) poster = imgEl?.attr("data-src") ?: ""
                val extractedPoster = when {
                    poster.startsWith("http") -> poster
                    poster.isNotBlank() -> "$currentBase/" + poster.trimStart('/')
                    else -> null
                }
                
                val scoreEl = el.selectFirst(".idlx-nilai, .gmr-rating-item, .rating, .imdb")
                val scoreText = scoreEl?.text()?.trim()
                
                val qualityEl = el.selectFirst(".gmr-quality-item, .quality")
                val qualityText = qualityEl?.text()?.trim()

                // The duration slot may hold the release year instead of a duration
                val durationEl = el.selectFirst(".idlx-kaki span, .gmr-duration-item, .duration")
                val rawDuration = durationEl?.text()?.trim()
                // matches needs the whole text to be four digits, so "2023" is taken as the year
                // and the duration is cleared, while "120" stays a duration. Otherwise the year
                // comes from the sanitizer, then from a standalone 19xx or 20xx in the raw title,
                // so "Title (2019) HD" gives "2019".
                val isYear = rawDuration?.matches(Regex("\\d{4}")) ?: false
                val actualYear = if (isYear) rawDuration else (cleaned.extractedYear ?: Regex("\\b(19\\d{2}|20\\d{2})\\b").find(title)?.value)
                val actualDuration = if (isYear) null else rawDuration

                // A card counts as a series if its URL has a /serial/ or /series/ segment or its
                // type badge contains "Series". Series get "Series" in type, status and quality;
                // films get the quality badge text, or an empty string, in both status and
                // quality.
                val isSeries = href.contains("/serial/") || href.contains("/series/") || el.selectFirst(".gmr-type-item, .type")?.text()?.contains("Series", ignoreCase = true) == true
                
                if (href.isNotBlank()) {
                    parsedList.add(
                        Anime(
                            title = cleanTitle,
                            url = href,
                            posterUrl = extractedPoster,
                            provider = this@Lk21Provider.name,
                            type = if (isSeries) "Series" else "Movie",
                            status = if (isSeries) "Series" else (qualityText ?: ""),
                            rating = scoreText,
                            year = actualYear,
                            duration = actualDuration,
                            quality = if (isSeries) "Series" else (qualityText ?: "")
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }
        // distinctBy keeps the first card for each URL, in page order.
        parsedList.distinctBy { it.url }
    }

    /**
     * Ongoing maps straight to the latest-movies listing with the same page number.
     */
    override suspend fun getOngoing(page: Int): List<Anime> {
        return getLatestMovies(page) 
    }

    override suspend fun getLatestMovies(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val currentBase = getBaseUrl()
        // Page 1 tries five listing paths and later pages try three paginated ones, in order; for
        // example, page 3 starts at "/film/page/3/".
        val targets = if (page <= 1) {
            listOf("$currentBase/film/", "$currentBase/populer/", "$currentBase/", "$currentBase/latest/", "$currentBase/genre/box-office/")
        } else {
            listOf("$currentBase/film/page/$page/", "$currentBase/latest/page/$page/", "$currentBase/genre/box-office/page/$page/")
        }
        
        val parsedList = mutableListOf<Anime>()
        // Targets are fetched one at a time; a target that throws is skipped by the catch and the
        // next one is tried.
        for (target in targets) {
            try {
                val html = NetworkClient.get(target, currentBase)
                val doc = Jsoup.parse(html, currentBase)
                
                val elements = doc.select(".idlx-kartu, a[href*='/film/'], main#main article, article.item-list, article")
                for (el in elements) {
                    val linkEl = el.selectFirst("h3, h2.entry-title a, a") ?: el
                    var href = linkEl.attr("href")
                    if (href.isBlank()) href = linkEl.attr("abs:href")
                    if (href.isNotBlank() && !href.startsWith("http")) {
                        href = "$currentBase/" + href.trimStart('/')
                    }

                    var title = linkEl.text().trim()
                    if (title.isBlank()) {
                        title = el.selectFirst("h3, h2, .title")?.text()?.trim() ?: ""
                    }
                    
                    if (title.isBlank() || title.equals("Film", ignoreCase = true) || title.equals("Lihat semua", ignoreCase = true)) continue
                    
                    val cleaned = TitleSanitizer.clean(title)
                    val cleanTitle = cleaned.title
                    if (cleanTitle.isBlank()) continue

                    val imgEl = el.selectFirst("img")
                    var poster = imgEl?.attr("src") ?: ""
                    if (poster.isBlank()) poster = imgEl?.attr("data-src") ?: ""
                    val extractedPoster = when {
                        poster.startsWith("http") -> poster
                        poster.isNotBlank() -> "$currentBase/" + poster.trimStart('/')
                        else -> null
                    }
                    
                    val scoreEl = el.selectFirst(".idlx-nilai, .gmr-rating-item, .rating")
                    val scoreText = scoreEl?.text()?.trim()
                    
                    val qualityEl = el.selectFirst(".gmr-quality-item, .quality")
                    val qualityText = qualityEl?.text()?.trim()

                    // The duration slot may hold the release year instead of a duration
                    val durationEl = el.selectFirst(".idlx-kaki span, .gmr-duration-item, .duration")
                    val rawDuration = durationEl?.text()?.trim()
                    val isYear = rawDuration?.matches(Regex("\\d{4}")) ?: false
                    val actualYear = if (isYear) rawDuration else (cleaned.extractedYear ?: Regex("\\b(19\\d{2}|20\\d{2})\\b").find(title)?.value)
                    val actualDuration = if (isYear) null else rawDuration

                    val isSeries = href.contains("/serial/") || href.contains("/series/") || el.selectFirst(".gmr-type-item, .type")?.text()?.contains("Series", ignoreCase = true) == true
                    
                    if (href.isNotBlank()) {
                        parsedList.add(
                            Anime(
                                title = cleanTitle,
                                url = href,
                                posterUrl = extractedPoster,
                                provider = this@Lk21Provider.name,
                                type = if (isSeries) "Series" else "Movie",
                                status = if (isSeries) "Series" else (qualityText ?: ""),
                                rating = scoreText,
                                year = actualYear,
                                duration = actualDuration,
                                quality = if (isSeries) "Series" else (qualityText ?: "")
                            )
                        )
                    }
                }
                // The check runs only after a whole page is parsed and counts cards before
                // de-duplication, so the final list can have fewer than 12 items. One rich page
                // ends the loop, while thin pages make it go on and merge several listings.
                if (parsedList.size >= 12) break
            } catch (e: Exception) {
            }
        }
        parsedList.distinctBy { it.url }
    }

    /**
     * Reads series listings. Each item is built with type "Series", status "Ongoing" and quality
     * "Series", whatever the page shows.
     */
    override suspend fun getCompleted(page: Int): List<Anime> = withContext(Dispatchers.IO) {
        val currentBase = getBaseUrl()
        val targets = if (page <= 1) {
            listOf("$currentBase/latest-series/", "$currentBase/series/", "$currentBase/serial-tv/")
        } else {
            listOf("$currentBase/latest-series/page/$page/", "$currentBase/series/page/$page/")
        }
        
        val parsedList = mutableListOf<Anime>()
        for (target in targets) {
            try {
                val html = NetworkClient.get(target, currentBase)
                val doc = Jsoup.parse(html, currentBase)
                
                val elements = doc.select(".gmr-item, article.post, article.item-list, article, .item")
                for (el in elements) {
                    // Unlike the film listings, a card with no anchor at all is skipped instead of
                    // falling back to the card element.
                    val linkEl = el.selectFirst("a[rel='bookmark'], h2.entry-title a, h2 a, a") ?: continue
                    var href = linkEl.attr("href")
                    if (href.isBlank()) href = linkEl.attr("abs:href")
                    if (!href.startsWith("http")) {
                        href = "$currentBase/" + href.trimStart('/')
                    }

                    val rawTitleEl = el.selectFirst(".entry-title, h2, .title")
                    // The title comes from a dedicated title element first, and from the link text
                    // only when no such element exists. A title that sanitizes to blank falls back
                    // to the raw text instead of being dropped.
                    val rawTitle = rawTitleEl?.text()?.trim() ?: linkEl.text().trim()
                    if (rawTitle.isBlank()) continue
                    
                    val cleaned = TitleSanitizer.clean(rawTitle)
                    val cleanTitle = cleaned.title.ifBlank { rawTitle }

                    val imgEl = el.selectFirst("img")
                    var poster = imgEl?.attr("src") ?: ""
                    if (poster.isBlank()) poster = imgEl?.attr("data-src") ?: ""
                    val extractedPoster = when {
                        poster.startsWith("http") -> poster
                        poster.isNotBlank() -> "$currentBase/" + poster.trimStart('/')
                        else -> null
                    }

                    val scoreEl = el.selectFirst(".gmr-rating-item, .rating")
                    val rawScore = scoreEl?.text()?.trim()
                    // Only the first number in the rating text is kept, so "Rating 7.5/10" yields
                    // "7.5"; text with no digits gives null.
                    val scoreText = rawScore?.let { Regex("\\d+(?:\\.\\d+)?").find(it)?.value }
                    
                    if (href.isNotBlank()) {
                        parsedList.add(
                            Anime(
                                title = cleanTitle,
                                url = href,
                                posterUrl = extractedPoster,
                                provider = this@Lk21Provider.name,
                                type = "Series",
                                status = "Ongoing",
                                rating = scoreText,
                                year = cleaned.extractedYear,
                                quality = "Series"
                            )
                        )
                    }
                }
                // The first target that yields any item ends the loop, so later paths act only as
                // fallbacks when earlier ones fail or come back empty.
                if (parsedList.isNotEmpty()) break
            } catch (e: Exception) {
            }
        }
        parsedList.distinctBy { it.url }
    }

    /**
     * Detail requests for both films and series go through getMovieDetails.
     */
    override suspend fun getAnimeDetails(animeUrl: String): Anime? = getMovieDetails(animeUrl)

    /**
     * Reads one detail page. Series get status "Ongoing" and quality "Series"; films get
     * "Completed" and the quality badge text. Any exception returns null, which callers must
     * handle.
     */
    override suspend fun getMovieDetails(movieUrl: String): Anime? = withContext(Dispatchers.IO) {
        val currentBase = getBaseUrl()
        try {
            val html = NetworkClient.get(movieUrl, currentBase)
            val doc = Jsoup.parse(html, currentBase)

            // A page without an h1 gives a blank title but still returns an Anime; the raw heading
            // is used when cleaning empties it.
            val rawTitle = doc.selectFirst("h1.entry-title, h1")?.text()?.trim() ?: ""
            val cleaned = TitleSanitizer.clean(rawTitle)
            val title = cleaned.title.ifBlank { rawTitle }

            // Only the first matching paragraph becomes the synopsis; if nothing matches, it is an
            // empty string.
            val description = doc.selectFirst(".entry-content p, .synopsis, #sinopsis")?.text()?.trim() ?: ""

            val imgEl = doc.selectFirst(".gmr-movie-data img, .poster img, img.wp-post-image")
            var poster = imgEl?.attr("src") ?: ""
            if (poster.isBlank()) poster = imgEl?.attr("data-src") ?: ""
            val extractedPoster = when {
                poster.startsWith("http") -> poster
                poster.isNotBlank() -> "$currentBase/" + poster.trimStart('/')
                else -> null
            }

            val score = doc.selectFirst(".gmr-rating-item, .rating")?.text()?.trim()
            val duration = doc.selectFirst(".gmr-duration-item, .duration")?.text()?.trim()
            val qualityBadge = doc.selectFirst(".gmr-quality-item, .quality")?.text()?.trim()
            // The release value is chosen in priority order: an explicit date or year element,
            // then the sanitizer's year, then a 19xx or 20xx in the raw heading. It stays null if
            // none is found.
            val releaseDate = doc.selectFirst("span[itemprop=dateCreated], .release-year, a[href*='/year/']")?.text()?.trim() ?: cleaned.extractedYear ?: Regex("\\b(19\\d{2}|20\\d{2})\\b").find(rawTitle)?.value

            // Genre links with blank text are dropped, and the rest keep page order.
            val genres = doc.select(".gmr-movie-genre a, a[rel='category tag'], .genre a").map { it.text().trim() }.filter { it.isNotBlank() }
            val isSeries = movieUrl.contains("/serial/") || movieUrl.contains("/series/") || doc.selectFirst(".gmr-type-item, .type")?.text()?.contains("Series", ignoreCase = true) == true

            return@withContext Anime(
                title = title,
                url = movieUrl,
                posterUrl = extractedPoster,
                provider = this@Lk21Provider.name,
                type = if (isSeries) "Series" else "Movie",
                status = if (isSeries) "Ongoing" else "Completed",
                synopsis = description,
                rating = score,
                genres = genres,
                year = releaseDate,
                duration = duration,
                quality = if (isSeries) "Series" else qualityBadge
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds the episode list from the page's pager and episode links, and always returns at least
     * one entry.
     */
    override suspend fun getEpisodes(movieUrl: String): List<Episode> = withContext(Dispatchers.IO) {
        val currentBase = getBaseUrl()
        val allEpisodes = mutableListOf<Episode>()
        try {
            val html = NetworkClient.get(movieUrl, currentBase)
            val doc = Jsoup.parse(html, currentBase)

            // The selector mixes pager links with episode links, so a pager link with the text "2"
            // is read as episode 2.
            val pageLinks = doc.select(".page-links a, .post-page-numbers, a[href*='-episode-'], a[href*='/episode/']")
            if (pageLinks.isNotEmpty()) {
                val seenUrls = mutableSetOf<String>()
                for (link in pageLinks) {
                    var href = link.attr("abs:href")
                    if (href.isBlank()) href = link.attr("href")
                    if (!href.startsWith("http")) {
                        href = "$currentBase/" + href.trimStart('/')
                    }
                    // seenUrls keeps only the first link to each URL, for example when the same
                    // episode appears in both an episode list and a pager.
                    if (seenUrls.add(href)) {
                        val epText = link.text()
                        // The number comes from the first run of digits in the link text, then
                        // from the digits after "episode" in the href, so text "Next" with href
                        // ending "-episode-12/" gives 12. If both fail, the entry is numbered by
                        // position: with three entries already added, it becomes 4.
                        val matchNum = Regex("\\d+").find(epText)?.value?.toIntOrNull()
                            ?: Regex("episode[^\\d]*(\\d+)").find(href)?.groupValues?.get(1)?.toIntOrNull()
                        val epNum = matchNum ?: (allEpisodes.size + 1)
                        allEpisodes.add(Episode(title = "Episode $epNum", epNum = epNum.toFloat(), url = href))
                    }
                }
            }

            // When no links are found, the page itself becomes the single playable entry, numbered
            // 1.
            if (allEpisodes.isEmpty()) {
                allEpisodes.add(Episode(title = "Putar Film Penuh (Full Movie)", epNum = 1.0f, url = movieUrl))
            }
        } catch (e: Exception) {
            // On any failure, the page URL is still returned as one entry, so extractStreams can
            // try it.
            allEpisodes.add(Episode(title = "Putar Film", epNum = 1.0f, url = movieUrl))
        }
        // Sorting puts out-of-order links in numeric order; sortBy is stable, so entries with the
        // same number keep page order.
        allEpisodes.sortBy { it.epNum }
        allEpisodes
    }

    /**
     * Collects candidates from the episode page's iframes and server buttons. An exception stops
     * collection but keeps whatever was already gathered.
     */
    override suspend fun extractStreams(episode: Episode): List<StreamCandidate> = withContext(Dispatchers.IO) {
        val currentBase = getBaseUrl()
        val streamList = mutableListOf<StreamCandidate>()
        try {
            val html = NetworkClient.get(episode.url, currentBase)
            val doc = Jsoup.parse(html, currentBase)

            val iframes = doc.select("iframe[src], .player-embed iframe, #player iframe, .embed-container iframe")
            for (frame in iframes) {
                var src = frame.attr("src")
                if (src.isBlank()) src = frame.attr("data-src")
                // Frames with no source, about:blank frames and frames whose source contains
                // "facebook" or "twitter" are skipped.
                if (src.isNotBlank() && !src.contains("about:blank") && !src.contains("facebook") && !src.contains("twitter")) {
                    
                    // For these hosts the decryption sits in the candidate's trailing lambda, so
                    // PutarinDecryptor runs only when that lambda is invoked, not while this
                    // method lists candidates.
                    if (src.contains("puterin", ignoreCase = true) || src.contains("putarin", ignoreCase = true)) {
                        streamList.add(
                            StreamCandidate("Server Beta HD", "1080p Adaptive HLS", true) {
                                val decryptedUrl = PutarinDecryptor.resolveEmbedUrl(src)
                                if (decryptedUrl != null) {
                                    val customHeaders = mapOf(
                                        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
                                        "Referer" to "https://${URI(src).host}/"
                                    )
                                    StreamResult(
                                        url = decryptedUrl,
                                        referer = "https://${URI(src).host}/",
                                        headers = customHeaders,
                                        isHls = true
                                    )
                                } else {
                                    // A null result means the decryptor could not resolve the
                                    // embed, and this candidate yields no stream.
                                    null
                                }
                            }
                        )
                    } else {
                        // Other hosts are handed to MediaStreamExtractor with the episode URL as
                        // the second argument, and every candidate it returns is added.
                        val extracted = MediaStreamExtractor.resolveEmbed(src, episode.url, "Server Beta")
                        streamList.addAll(extracted)
                    }
                }
            }
            
            // Server buttons carry their embed URL in data-embed or data-url, and buttons with
            // neither are skipped. Each label is the button text, or "Mirror", prefixed with
            // "Server Beta ". Nothing removes an embed that appears both as an iframe and as a
            // button.
            val serverLinks = doc.select("a.gmr-player-button, button.player, li.server-item a, [data-embed]")
            for (linkEl in serverLinks) {
                var src = linkEl.attr("data-embed")
                if (src.isBlank()) src = linkEl.attr("data-url")
                if (src.isNotBlank()) {
                    val providerName = linkEl.text().trim().takeIf { it.isNotBlank() } ?: "Mirror"
                    val extracted = MediaStreamExtractor.resolveEmbed(src, episode.url, "Server Beta $providerName")
                    streamList.addAll(extracted)
                }
            }
        } catch (e: Exception) {
        }
        streamList
    }

    /**
     * Scrapes four fixed pages into named groups. A category that fails or yields no films is left
     * out, so the result can hold fewer than four groups.
     */
    override suspend fun getCuratedCategories(): List<MovieCategoryGroup> = withContext(Dispatchers.IO) {
        val currentBase = getBaseUrl()
        val categoriesToScrape = listOf(
            "Box Office & Populer" to "$currentBase/populer/",
            "Film Aksi" to "$currentBase/genre/aksi/",
            "Film Horor" to "$currentBase/genre/horor/",
            "Film Komedi" to "$currentBase/genre/komedi/"
        )
        val groups = mutableListOf<MovieCategoryGroup>()
        
        for ((category, url) in categoriesToScrape) {
            try {
                val html = NetworkClient.get(url, currentBase)
                val doc = Jsoup.parse(html, currentBase)
                
                val movies = mutableListOf<BoxOfficeMovie>()
                val elements = doc.select(".idlx-kartu, a[href*='/film/'], main#main article, article.item-list, article")
                
                // take(15) limits the elements examined, not the films kept, so skipped cards
                // still count and a group can end up with fewer than 15.
                for (el in elements.take(15)) {
                    val linkEl = el.selectFirst("h3, h2.entry-title a, a") ?: el
                    var href = linkEl.attr("href")
                    if (href.isBlank()) href = linkEl.attr("abs:href")
                    if (href.isNotBlank() && !href.startsWith("http")) {
                        href = "$currentBase/" + href.trimStart('/')
                    }

                    var title = linkEl.text().trim()
                    if (title.isBlank()) {
                        title = el.selectFirst("h3, h2, .title")?.text()?.trim() ?: ""
                    }
                    
                    if (title.isBlank() || title.equals("Film", ignoreCase = true) || title.equals("Lihat semua", ignoreCase = true)) continue
                    
                    // Uses the string-only cleanTitle, so no year is extracted for these cards.
                    val cleanTitle = TitleSanitizer.cleanTitle(title)
                    if (cleanTitle.isBlank()) continue

                    val imgEl = el.selectFirst("img")
                    var poster = imgEl?.attr("src") ?: ""
                    if (poster.isBlank()) poster = imgEl?.attr("data-src") ?: ""
                    val extractedPoster = when {
                        poster.startsWith("http") -> poster
                        poster.isNotBlank() -> "$currentBase/" + poster.trimStart('/')
                        else -> null
                    }
                    
                    val scoreEl = el.selectFirst(".idlx-nilai, .gmr-rating-item, .rating")
                    val scoreText = scoreEl?.text()?.trim()
                    
                    val qualityEl = el.selectFirst(".gmr-quality-item, .quality")
                    val qualityText = qualityEl?.text()?.trim()

                    if (href.isNotBlank()) {
                        movies.add(
                            BoxOfficeMovie(
                                title = cleanTitle,
                                url = href,
                                category = category,
                                posterUrl = extractedPoster,
                                rating = scoreText,
                                quality = qualityText ?: "",
                                provider = this@Lk21Provider.name
                            )
                        )
                    }
                }
                
                if (movies.isNotEmpty()) {
                    groups.add(MovieCategoryGroup(category = category, movieList = movies))
                }
            } catch (e: Exception) {
            }
        }
        groups
    }

    override suspend fun getSchedule(): List<DailySchedule> = withContext(Dispatchers.IO) {
        // Reuses the curated categories, which triggers the same four page fetches on every call.
        val curated = getCuratedCategories()
        curated.map { group ->
            val scheduleList = group.movieList.map { movie ->
                movie.toScheduleMovie(group.category)
            }
            // Each category name becomes a schedule label, holding its films converted by
            // toScheduleMovie.
            DailySchedule(group.category, scheduleList)
        }
    }
}
