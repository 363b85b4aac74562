/*
 * Loads one page of ongoing anime from the "otakudesu" provider, or else the first registered one,
 * and tries each other provider in turn if that page is empty or fails. Any fetched items are
 * merged with cached rows, saved, and sent to background enrichment using the provider that
 * supplied them.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.ProviderRegistry

suspend fun AnimeRepository.fetchMoreOngoingPage(page: Int): List<Anime> {
    val provider = ProviderRegistry.get("otakudesu")
        ?: ProviderRegistry.all().firstOrNull()

    // A thrown exception becomes an empty list, which starts the fallback below.
    var nets = try {
        provider?.getOngoing(page) ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    // The provider the page comes from; the enrichment reads the items' details from it.
    var source = provider
    if (nets.isEmpty()) {
        val activeName = provider?.name?.lowercase()
        // When no provider was found, activeName is null, so every registered provider is tried.
        val alternatives = ProviderRegistry.all().filter { it.name.lowercase() != activeName }
        for (alt in alternatives) {
            try {
                val altNets = alt.getOngoing(page)
                if (altNets.isNotEmpty()) {
                    nets = altNets
                    source = alt
                    break
                }
            } catch (_: Exception) {
                // Try the next provider
            }
        }
    }

    if (nets.isNotEmpty()) {
        try {
            val entities = nets.map { anime ->
                val existing = animeDao.getAnimeByUrl(anime.url)
                    ?: animeDao.getAnimeById(anime.computedId)
                    
                // A cached "8.1" is kept over the fetched rating, but a cached "N/A" gives way to
                // it.
                val finalRating = existing?.rating?.let {
                    if (it != "N/A") it else anime.rating
                } ?: anime.rating

                val finalPoster = existing?.posterUrl?.let {
                    if (it.isNotBlank()) it else anime.posterUrl
                } ?: anime.posterUrl

                val mergedAnime = anime.copy(rating = finalRating, posterUrl = finalPoster)
                // Keeps the cached bookmark flag, so a refresh does not clear it.
                AnimeEntity.fromAnime(mergedAnime, isBookmarked = existing?.isBookmarked == true)
            }
            animeDao.upsertAnimeList(entities)
        } catch (_: Exception) {
            // Cache errors are ignored; the fetched list is still returned
        }
        
        // Enrichment for the newly fetched items
        source?.let { launchBackgroundEnrichment(nets, it) }
    }
    // Returns the fetched items, not the merged ones, so ratings and posters may differ from the
    // cache.
    return nets
}
