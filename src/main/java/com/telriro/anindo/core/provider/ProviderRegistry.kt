package com.telriro.anindo.core.provider

import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.util.TitleSanitizer
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The providers of this build's flavor, in priority order (Server Alpha, Beta, …), and the
 * searches and stream lookups that span them.
 */
object ProviderRegistry {

    private val providers: List<BaseProvider> by lazy {
        when (AppBranding.flavor) {
            "korindo" -> listOf(DramaidProvider(), DramaSerialProvider(), NodrakorProvider())
            "movindo" -> listOf(IdlixProvider(), Lk21Provider())
            else -> listOf(OtakudesuProvider(), SamehadakuProvider())
        }
    }

    fun all(): List<BaseProvider> = providers

    /** The provider of that name, in any case; null for names with no provider (nontonanime, rebahin). */
    fun get(name: String): BaseProvider? = providers.firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun getProviderByName(name: String): BaseProvider? = get(name)

    /** The provider chosen as "Server Pencarian Utama" in settings, else the first. */
    fun getActiveProvider(): BaseProvider =
        runCatching { get(AnindoApp.getInstance().settingsManager.defaultProvider.value) }.getOrNull() ?: providers.first()

    /** The provider whose base URL [url] lies under, else whose name it holds, else the first. */
    fun detectProviderName(url: String): String =
        providers.firstOrNull { p -> DynamicScraperRules.getRule(p.name, "base_url").trimEnd('/').let { it.isNotBlank() && url.startsWith("$it/") } }?.name
            ?: providers.firstOrNull { url.contains(it.name, ignoreCase = true) }?.name
            ?: providers.first().name

    /** Searches every provider at once, the active one first; a provider that fails adds nothing. */
    suspend fun searchAll(query: String): List<Anime> = coroutineScope {
        val active = getActiveProvider()
        (listOf(active) + (providers - active))
            .map { p -> async { runCatching { p.search(query) }.getOrDefault(emptyList()) } }
            .awaitAll().flatten()
    }

    /** The episode's servers; none when its page fails, as the player's callers expect (they catch nothing). */
    suspend fun extractStreamCandidates(episode: Episode, preferredProvider: String): List<StreamCandidate> =
        runCatching { (get(preferredProvider) ?: get(detectProviderName(episode.url)))?.extractStreams(episode) }.getOrNull().orEmpty()

    /** The first of the episode's candidates that resolves to a URL; null when none does. */
    suspend fun resolveStream(episode: Episode, preferredProvider: String): StreamResult? {
        for (candidate in extractStreamCandidates(episode, preferredProvider)) {
            runCatching { candidate.resolve() }.getOrNull()?.takeIf { it.url.isNotBlank() }?.let { return it }
        }
        return null
    }

    suspend fun resolveStreamForEpisodeUrl(episodeUrl: String, episodeTitle: String, preferredProvider: String?): StreamResult =
        resolveStream(Episode(episodeTitle, url = episodeUrl), preferredProvider ?: detectProviderName(episodeUrl))
            ?: throw IOException("Tidak ada server yang bisa memutar $episodeTitle")

    /** The episodes of [title] from the first other provider that has it: (provider name, episodes). */
    suspend fun findCrossProviderEpisodes(title: String, excludeProvider: String): Pair<String, List<Episode>> {
        for (p in providers.filter { !it.name.equals(excludeProvider, ignoreCase = true) }) {
            val episodes = runCatching {
                TitleSanitizer.bestMatch(title, p.search(TitleSanitizer.cleanTitle(title)))?.let { p.getEpisodes(it.url) }
            }.getOrNull()
            if (!episodes.isNullOrEmpty()) return p.name to episodes
        }
        return excludeProvider to emptyList()
    }

    /** Episode [epNum] of the anime [episodeTitle] names, on another provider: (provider name, its candidates). */
    suspend fun findCrossProviderFallback(episodeTitle: String, epNum: Float, provider: String): Pair<String, List<StreamCandidate>> {
        val (name, episodes) = findCrossProviderEpisodes(episodeTitle.replace(Regex("(?i)\\s*\\b(?:episode|ep)\\s*\\d+.*$"), ""), provider)
        val episode = episodes.firstOrNull { it.epNum == epNum } ?: return name to emptyList()
        return name to get(name)?.extractStreams(episode).orEmpty()
    }
}
