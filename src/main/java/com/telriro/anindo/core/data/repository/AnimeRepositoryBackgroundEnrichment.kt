/*
 * Goes through a list of anime and, for each one whose stored row is missing or lacks a rating or
 * poster, fetches full details from the given provider and upserts a refreshed row. Items are
 * handled one after another, so at most one detail request is in flight, and a row that is already
 * complete costs only the database lookups. The stored bookmark flag is carried over, so
 * enrichment never clears a bookmark. It keeps no state beyond its constructor arguments, so
 * invoking it again repeats every check.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.provider.BaseProvider

internal class AnimeRepositoryBackgroundEnrichment(
    private val animeList: List<Anime>,
    private val repository: AnimeRepository,
    private val provider: BaseProvider
) {
    suspend operator fun invoke() {
            for (anime in animeList) {
                // Looks up by url first and falls back to computedId when no row matches.
                val entity =
                    repository.animeDao.getAnimeByUrl(anime.url) ?: repository.animeDao.getAnimeById(
                        anime.computedId
                    )
                // Only fetches details when no row exists or rating or poster is missing; "N/A"
                // counts as a missing rating.
                val needsUpdate = entity == null || entity.rating.isBlank() ||
                        entity.rating == "N/A" || entity.posterUrl.isBlank()
                if (!needsUpdate) continue

                // A failure on one anime is swallowed so the loop moves on to the next.
                try {
                    // When the provider returns null, this anime is skipped and nothing is
                    // written. The continue leaves the try and moves on to the next item.
                    val fullDetails = provider.getAnimeDetails(anime.url) ?: continue

                    // Prefers cleanRating, then a raw rating other than "N/A", else stores "N/A".
                    val detailRating = fullDetails.cleanRating
                        ?: fullDetails.rating?.takeIf { it != "N/A" } ?: "N/A"
                    // A blank poster from both sources becomes null rather than an empty string.
                    val detailPoster =
                        fullDetails.normalizedPosterUrl.ifBlank { fullDetails.posterUrl ?: "" }
                            .takeIf { it.isNotBlank() }

                    // The fetched details replace the list item entirely. Only rating, poster and
                    // episode count are overridden, and the count comes from
                    // resolvedTotalEpisodes.
                    val enrichedAnime =
                        fullDetails.copy(
                            rating = detailRating,
                            posterUrl = detailPoster,
                            totalEpisodes = fullDetails.resolvedTotalEpisodes
                        )
                    // fromAnime keys the new row by the details' computedId and stamps the current
                    // time. The bookmark flag is true only when a row was found and was
                    // bookmarked.
                    val newEntity = AnimeEntity.fromAnime(enrichedAnime, isBookmarked = entity?.isBookmarked == true)
                    repository.animeDao.upsertAnime(newEntity)
                } catch (_: Exception) {
                    // Ignore failures in background enrichment
                }
            }
        }

}
