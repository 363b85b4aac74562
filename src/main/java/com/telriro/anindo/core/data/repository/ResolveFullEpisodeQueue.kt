package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.provider.ProviderRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch the full episode list for a series.
 *
 * Strategy:
 *   1. Find the AnimeEntity by id (or title fallback) → use its stored
 *      provider and URL.
 *   2. Otherwise search the primary provider by title…
 *   3. … then fall back to a cross-provider search.
 *
 * Returns the name of the provider that produced the list and the ordered
 * episode list.
 */
internal suspend fun AnimeRepository.fetchFullEpisodeQueue(
    animeId: String,
    animeTitle: String,
    initialProvider: String,
): Pair<String, List<Episode>> = withContext(Dispatchers.IO) {
    // A blank id, or an id with no row, falls back to a LIKE title match. The retry on the first
    // 15 characters catches titles stored with a different suffix.
    val localAnime = animeId.takeIf { it.isNotBlank() }?.let { animeDao.getAnimeById(it) }
        ?: when {
            animeTitle.isNotBlank() -> animeDao.findAnimeByTitle("%$animeTitle%")
                                        ?: animeDao.findAnimeByTitle("%${animeTitle.take(15)}%")
            else -> null
        }

    // Precedence: the stored provider, then the caller's, then the first registered, then the
    // default constant.
    val primaryName = localAnime?.provider
        ?.takeIf { it.isNotBlank() }
        ?: initialProvider.takeIf { it.isNotBlank() }
        ?: ProviderRegistry.all().firstOrNull()?.name
        ?: DEFAULT_PROVIDER_NAME

    // An unregistered name maps to the first registered provider, so primary is null only when the
    // registry is empty.
    val primary = ProviderRegistry.get(primaryName)
        ?: ProviderRegistry.all().firstOrNull()

    // 1. Primary provider with stored URL.
    if (primary != null && localAnime?.url?.isNotBlank() == true) {
        // A thrown error and an empty list both fall through to the title search.
        try {
            primary.getEpisodes(localAnime.url)
        } catch (e: Exception) {
            null
        }
            ?.takeIf { it.isNotEmpty() }
            ?.let { return@withContext primary.name to it }
    }

    // 2. Primary provider via live search by title.
    if (primary != null && animeTitle.isNotBlank()) {
        try {
            // Only the top search hit is tried.
            val found = primary.search(animeTitle).firstOrNull()
            if (found != null && found.url.isNotBlank()) {
                val eps = primary.getEpisodes(found.url)
                if (eps.isNotEmpty()) {
                    // Persist the found anime; a failure here does not affect the result.
                    try {
                        animeDao.upsertAnime(AnimeEntity.fromAnime(found))
                    } catch (e: Exception) {
                    }
                    return@withContext primary.name to eps
                }
            }
        } catch (e: Exception) {
            // Fall through to the cross-provider search.
        }
    }

    // 3. Registry-wide fallbacks (cross-site search).
    if (animeTitle.isNotBlank()) {
        val (fbProv, fbEps) = ProviderRegistry.findCrossProviderEpisodes(animeTitle, primaryName)
        if (fbEps.isNotEmpty()) return@withContext fbProv to fbEps
    }

    // Never null. When every step fails, callers get an empty list with the primary name.
    primaryName to emptyList()
}

private const val DEFAULT_PROVIDER_NAME = "otakudesu"
