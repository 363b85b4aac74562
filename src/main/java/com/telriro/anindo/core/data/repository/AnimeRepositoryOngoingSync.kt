/*
 * Saves a list of ongoing anime to the local database, matching each one to its stored record by
 * URL or else by computed id. The stored rating, poster and bookmark flag are kept over the
 * fetched values. All entities are written in one upsert, and any exception drops the whole sync
 * without notice.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime

/** Internal data source for getOngoingAnime. */
internal class AnimeRepositoryOngoingSync(
    private val list: List<Anime>,
    private val repository: AnimeRepository
) {
    suspend operator fun invoke() {
        try {
            val entitiesToUpsert = list.map { anime ->
                val existing = repository.animeDao.getAnimeByUrl(anime.url)
                    ?: repository.animeDao.getAnimeById(anime.computedId)
                // The stored rating wins unless it is "N/A"; for example, stored "N/A" and fetched
                // "8.1" gives "8.1".
                val mergedRating = existing?.rating?.takeIf { it != "N/A" } ?: anime.rating
                val mergedPoster = existing?.posterUrl?.takeIf { it.isNotBlank() } ?: anime.posterUrl
                val cleanedAnime = anime.copy(
                    posterUrl = mergedPoster,
                    rating = mergedRating
                )

                AnimeEntity.fromAnime(
                    cleanedAnime,
                    isBookmarked = existing?.isBookmarked ?: false
                )
            }
            // Every entity is built before the write, so a failed lookup means nothing is saved.
            repository.animeDao.upsertAnimeList(entitiesToUpsert)
        } catch (_: Exception) {
            // Local sync failures are ignored
        }
    }
}
