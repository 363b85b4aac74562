/*
 * Saves fetched anime to the local database, merging each with its stored row so saved posters,
 * ratings and bookmark flags survive, then writes all rows in one upsert.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime

internal class CompletedAnimeUpdater(
    private val list: List<Anime>,
    private val repository: AnimeRepository
) {
    suspend fun run() {
        try {
            // Lookup falls back to computedId when no row matches the URL; with neither, the
            // incoming poster and rating are used and the bookmark flag is false.
            val entities = list.map { anime ->
                val existing = repository.animeDao.getAnimeByUrl(anime.url)
                    ?: repository.animeDao.getAnimeById(anime.computedId)
                // Prefer stored poster and rating when usable, and keep the stored bookmark state
                AnimeEntity.fromAnime(
                    anime.copy(
                        posterUrl = existing?.posterUrl?.takeIf { it.isNotBlank() } ?: anime.posterUrl,
                        rating = existing?.rating?.takeIf { it != "N/A" } ?: anime.rating
                    ),
                    existing?.isBookmarked == true
                )
            }
            // Reached only if every lookup succeeded, so a single failure skips the whole write.
            repository.animeDao.upsertAnimeList(entities)
        } catch (_: Exception) {
        }
    }
}
