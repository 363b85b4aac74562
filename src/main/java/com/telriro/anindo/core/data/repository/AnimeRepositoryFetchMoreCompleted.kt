/*
 * Loads one page of completed anime, trying the first registered provider and then each other
 * provider until one returns a non-empty page, and caches the result through animeDao. Caching
 * errors are swallowed, so callers still get the fetched list.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.ProviderRegistry

suspend fun AnimeRepository.fetchMoreCompletedPage(page: Int): List<Anime> {
    // The name lookup runs only when all() has no first provider.
    val primary = ProviderRegistry.all().firstOrNull()
        ?: ProviderRegistry.get("otakudesu")
    val list = try {
        primary?.getCompleted(page) ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }.ifEmpty {
        // Fall back to the first other provider that returns a non-empty page
        ProviderRegistry.all().filter {
            // Names are compared case-insensitively so the primary provider is not asked a second
            // time.
            it.name.lowercase() != primary?.name?.lowercase()
        }.firstNotNullOfOrNull { p ->
            try {
                // takeIf turns an empty page into null, so firstNotNullOfOrNull moves on to the
                // next provider.
                p.getCompleted(page).takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        } ?: emptyList()
    }

    if (list.isEmpty()) return list

    return try {
        // Keep stored rating, poster and bookmark state when caching the fetched page
        val entities = list.map { anime ->
            val existing = animeDao.getAnimeByUrl(anime.url)
                ?: animeDao.getAnimeById(anime.computedId)
            // A stored "N/A" rating counts as missing, so the fetched rating wins.
            val finalRating = existing?.rating?.takeIf { it != "N/A" } ?: anime.rating
            val finalPoster = existing?.posterUrl?.takeIf { it.isNotBlank() } ?: anime.posterUrl
            val cleanAnime = anime.copy(posterUrl = finalPoster, rating = finalRating)
            AnimeEntity.fromAnime(
                cleanAnime,
                existing?.isBookmarked ?: false
            )
        }
        animeDao.upsertAnimeList(entities)
        list
    } catch (e: Exception) {
        list
    }
}
