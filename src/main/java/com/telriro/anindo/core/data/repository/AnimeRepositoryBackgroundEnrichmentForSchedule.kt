/*
 * Runs an enrichment pass over schedule entries. Each ScheduleAnime is matched to a stored row by
 * url, and provider details are fetched only when that row is absent or has no poster. The fetched
 * details are cleaned and upserted as a full AnimeEntity that keeps the earlier bookmark flag.
 * Entries are processed one at a time, and a failure on one never stops the rest.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.ScheduleAnime
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.provider.BaseProvider

internal class AnimeRepositoryBackgroundEnrichmentForSchedule(
    private val animeList: List<ScheduleAnime>,
    private val repository: AnimeRepository,
    private val provider: BaseProvider
) {
    suspend operator fun invoke() {
            for (anime in animeList) {
                // Rows are looked up by url alone, with no computedId fallback. A row stored under
                // a different url therefore counts as missing and is fetched again.
                val entity = repository.animeDao.getAnimeByUrl(anime.url)
                // Only a missing row or blank poster triggers a fetch; rating is not checked here.
                val needsUpdate = entity == null || entity.posterUrl.isBlank()
                if (!needsUpdate) continue

                // Any exception skips this anime only; the rest are still processed.
                try {
                    // When the provider returns null, this entry is skipped and nothing is
                    // written.
                    val fullDetails = provider.getAnimeDetails(anime.url) ?: continue

                    // normalizedPosterUrl wins; if both are blank the poster is null.
                    val detailPoster =
                        fullDetails.normalizedPosterUrl.ifBlank { fullDetails.posterUrl ?: "" }
                            .takeIf { it.isNotBlank() }
                    // Falls back to "N/A" when cleanRating is null and the raw rating is missing
                    // or "N/A".
                    val detailRating = fullDetails.cleanRating
                        ?: fullDetails.rating?.takeIf { it != "N/A" }
                        ?: "N/A"

                    // The row is built from the fetched details, not from the schedule entry, so
                    // title, synopsis and the rest all come from the provider.
                    val enrichedAnime = fullDetails.copy(
                        posterUrl = detailPoster,
                        rating = detailRating,
                        totalEpisodes = fullDetails.resolvedTotalEpisodes
                    )
                    // The flag is false when no row existed or it was not bookmarked, and is kept
                    // only when it was true.
                    val newEntity = AnimeEntity.fromAnime(enrichedAnime, isBookmarked = entity?.isBookmarked == true)
                    repository.animeDao.upsertAnime(newEntity)
                } catch (_: Exception) {
                    // Ignore failures in background enrichment
                }
            }
        }

}
