/*
 * Finds a downloadable stream for an episode on the IO dispatcher. Candidates from the chosen
 * provider are ranked by quality and resolved one by one, and the first with a non-blank URL wins.
 * Otherwise cross-provider fallback candidates go through the same loop, and null means both lists
 * failed. Exceptions only skip a source.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.provider.ProviderRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tries the preferred provider's streams, then cross-provider fallbacks. */
internal suspend fun AnimeRepository.resolveDownloadStreamFrom(
    preferredProvider: String,
    episode: Episode,
): StreamResult? = withContext(Dispatchers.IO) {
    // A blank name is inferred from the URL, case-insensitively; any other URL falls to otakudesu.
    val provider = preferredProvider.ifBlank {
        when {
            episode.url.contains("nontonanime", true) -> "nontonanimeid"
            episode.url.contains("samehadaku", true)  -> "samehadaku"
            else -> "otakudesu"
        }
    }
    val preferred = ProviderRegistry.get(provider) ?: ProviderRegistry.all().firstOrNull() ?: return@withContext null
    val preferredCandidates = try {
        preferred.extractStreams(episode)
    } catch (e: Exception) {
        emptyList()
    }
    // Lower rank sorts first: "720p" gets 0, "480p" 1, a "HD" label 3; the stable sort keeps
    // provider order within a rank.
    for (candidate in preferredCandidates.sortedWith(compareBy { candidate ->
        val q = candidate.quality.lowercase()
        when {
            "720" in q -> 0
            "540" in q || "480" in q -> 1
            "360" in q -> 2
            q.contains("hd") || q.contains("high") -> 3
            else -> 4
        }
    })) {
        runCatching { candidate.resolve() }.getOrNull()
            ?.takeIf { it.url.isNotBlank() }
            ?.let { return@withContext it }
    }
    val fallbackCandidates = try {
        // Only the candidate list of the returned pair is used.
        ProviderRegistry.findCrossProviderFallback(episode.title, episode.epNum, provider).second
    } catch (e: Exception) {
        emptyList()
    }
    for (candidate in fallbackCandidates.sortedWith(compareBy { candidate ->
        val q = candidate.quality.lowercase()
        when {
            "720" in q -> 0
            "540" in q || "480" in q -> 1
            "360" in q -> 2
            q.contains("hd") || q.contains("high") -> 3
            else -> 4
        }
    })) {
        runCatching { candidate.resolve() }.getOrNull()
            ?.takeIf { it.url.isNotBlank() }
            ?.let { return@withContext it }
    }
    null
}
