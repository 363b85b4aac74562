/*
 * Loads an anime's details and episode list from one provider and sends the outcome to a flow
 * collector. If that provider returns details but no episodes, other providers are searched for
 * episodes by title. Any fetched anime is cached as a local row, keeping the stored bookmark flag
 * and filling missing fields from the stored row. The collector gets Loading first, then Success
 * or Error.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits loading, then the anime details and episode list from a provider,
 * caching the anime in the local database.
 */
internal suspend fun AnimeRepository.emitAnimeDetails(
    collector: FlowCollector<Resource<Pair<Anime?, List<Episode>>>>,
    providerName: String,
    animeUrl: String,
    animeId: String
) {
    // Loading goes out before any provider or database call, so collectors see it even when the
    // lookup fails.
    collector.emit(Resource.Loading)
    try {
        // Use the requested provider, else the first registered one
        var provider = ProviderRegistry.get(providerName) ?: ProviderRegistry.all().first()

        var anime: Anime? = null
        var episodes: List<Episode> = emptyList()

        // Details and episodes are fetched independently; a failure leaves the default
        try {
            anime = provider.getAnimeDetails(animeUrl)
        } catch (e: Exception) { }
        try {
            episodes = provider.getEpisodes(animeUrl)
        } catch (e: Exception) { }

        // ── TIER 2: Cross-Provider Fallback ──
        if (episodes.isEmpty() && anime != null) {
            // Other providers are searched only when details exist, because the search needs the
            // anime's title and excludes the current provider.
            val crossResult = ProviderRegistry
                .findCrossProviderEpisodes(anime.title, provider.name)
            // Only the episode list in the pair is used, and an empty cross-provider result leaves
            // the list empty.
            if (crossResult.second.isNotEmpty()) {
                episodes = crossResult.second
            }
        }

        // ── CACHE ──
        if (anime != null) {
            val currentAnime = anime
            // A blank animeId falls back to the computed id, so "" is saved under
            // currentAnime.computedId.
            val resolvedId = animeId.ifBlank { currentAnime.computedId }

            // Cek bookmark status yang sudah ada agar tidak tertimpa
            val existingEntity = animeDao.getAnimeById(resolvedId)
                ?: animeDao.getAnimeById(currentAnime.computedId)
                ?: animeDao.getAnimeByUrl(currentAnime.url)
                // A stored title holding this one counts only when it names the same anime.
                ?: animeDao.findAnimeByTitle("%${currentAnime.cleanTitle}%")
                    ?.takeIf { it.toAnime().cleanTitle.equals(currentAnime.cleanTitle, ignoreCase = true) }
            
            // When no stored row matches, the upsert stores isBookmarked as false.
            val isBookmarked = existingEntity?.isBookmarked ?: false

            // The fetched poster is used unless it is blank, contains "placeholder" or is a data:
            // URI. Otherwise the stored poster is used, and failing that "", which is saved as
            // null.
            val posterToSave = currentAnime.posterUrl?.takeIf { !it.isNullOrBlank() && !it.contains("placeholder") && !it.startsWith("data:") }
                ?: existingEntity?.posterUrl?.takeIf { it.isNotBlank() }
                ?: ""
            // A fetched "N/A" or blank rating falls back to the stored rating, then to "N/A".
            val ratingToSave = currentAnime.rating?.takeIf { !it.isNullOrBlank() && it != "N/A" }
                ?: existingEntity?.rating?.takeIf { !it.isNullOrBlank() }
                ?: "N/A"
            val finalTitle = currentAnime.title?.takeIf { !it.isNullOrBlank() } ?: existingEntity?.title ?: ""

            animeDao.upsertAnime(
                AnimeEntity.fromAnime(
                    currentAnime.copy(
                        id = resolvedId,
                        title = finalTitle,
                        posterUrl = posterToSave.ifBlank { null },
                        rating = ratingToSave
                    ),
                    isBookmarked = isBookmarked
                )
            )
        }

        // Error is sent only when both parts are missing, so details without episodes, or episodes
        // without details, still count as Success.
        if (episodes.isEmpty() && anime == null) {
            collector.emit(Resource.Error("Gagal memuat detail episode anime."))
        } else {
            collector.emit(Resource.Success(Pair(anime, episodes)))
        }
    } catch (e: Exception) {
        // Exceptions from the registry, cross-provider search, DAO or an emit end here. If
        // localizedMessage is null, a fixed message is used, and the exception is attached.
        collector.emit(Resource.Error(e.localizedMessage ?: "Terjadi kesalahan saat memuat detail", e))
    }
}
