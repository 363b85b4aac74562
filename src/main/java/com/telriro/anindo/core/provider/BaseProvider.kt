package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.DailySchedule
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.MovieCategoryGroup
import com.telriro.anindo.core.model.StreamCandidate
import org.jsoup.nodes.Element

/** An anime's details with its episode list, as [BaseProvider.getAnimeDetail] gives them. */
data class AnimeDetail(val anime: Anime?, val episodes: List<Episode>)

abstract class BaseProvider {
    abstract val name: String
    abstract val displayName: String

    abstract suspend fun search(query: String): List<Anime>
    abstract suspend fun getEpisodes(animeUrl: String): List<Episode>
    abstract suspend fun extractStreams(episode: Episode): List<StreamCandidate>
    abstract suspend fun getBaseUrl(forceRefresh: Boolean = false): String

    abstract suspend fun getOngoing(page: Int = 1): List<Anime>
    open suspend fun getCompleted(page: Int = 1): List<Anime> = emptyList()
    open suspend fun getSchedule(): List<DailySchedule> = emptyList()

    open suspend fun getDramaDetails(dramaUrl: String): Anime? = null
    open suspend fun getMovieDetails(movieUrl: String): Anime? = null

    /**
     * Unified getter that tries the drama details first and falls back to the movie details.
     */
    open suspend fun getAnimeDetails(animeUrl: String): Anime? {
        return getDramaDetails(animeUrl) ?: getMovieDetails(animeUrl)
    }

    /**
     * Details and episode list of [url] together, as one result; a failure of either fails it.
     */
    open suspend fun getAnimeDetail(url: String): Result<AnimeDetail> =
        runCatching { AnimeDetail(getAnimeDetails(url), getEpisodes(url)) }

    open suspend fun getLatestMovies(page: Int = 1): List<Anime> = getOngoing(page)
    open suspend fun getCuratedCategories(): List<MovieCategoryGroup> = emptyList()

    /**
     * Helper to safely extract a clean, fully qualified poster/thumbnail URL from an element.
     * Handles lazy-loading attributes, data-srcset, protocol-relative URLs, and relative paths.
     */
    protected fun extractPosterUrl(element: Element?, baseUrl: String = ""): String? {
        if (element == null) return null
        
        // Priority list of attributes used for lazy-loading / responsive images
        val attributes = listOf(
            element.attr("data-src"),
            element.attr("data-lazy-src"),
            element.attr("data-original"),
            element.attr("data-srcset"),
            element.attr("srcset"),
            element.attr("src"),
            element.attr("content")
        ).map { it.trim() }

        // Select first non-blank candidate that is neither a data: URI nor a placeholder/default image
        var rawUrl = attributes.firstOrNull { value ->
            value.isNotBlank() && 
            !value.startsWith("data:", ignoreCase = true) && 
            !value.contains("placeholder", ignoreCase = true) &&
            !value.contains("default", ignoreCase = true)
        }

        // Fall back to the plain src attribute unless it is blank or a data: URI
        if (rawUrl == null) {
            rawUrl = element.attr("src").trim()
            if (rawUrl.isNullOrBlank() || rawUrl.startsWith("data:", ignoreCase = true)) {
                return null
            }
        }
        
        var url = rawUrl
        
        // For srcset-style values keep only the part before the first space
        if (url.contains(" ")) {
            url = url.split(" ").first().trim()
        }
        
        if (url.startsWith("//")) {
            return "https:$url"
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }
        
        if (baseUrl.isNotBlank()) {
            val cleanBase = baseUrl.trimEnd('/')
            val cleanPath = url.trimStart('/')
            return "$cleanBase/$cleanPath"
        }
        
        // Without a base URL, treat the value as a scheme-less absolute link
        return "https://$url"
    }
}
