package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits cached data first, then the fetched list; an error is emitted only when neither memory nor
 * the database holds any ongoing anime.
 */
internal suspend fun FlowCollector<Resource<List<Anime>>>.emitOngoingAnime(
    repository: AnimeRepository,
    forceRefresh: Boolean
) {
    // Emit memory cache instantly if available and not forcing refresh
    val cachedMem = repository.rawCachedOngoing
    if (!forceRefresh && cachedMem != null && cachedMem.isNotEmpty()) {
        emit(Resource.Success(cachedMem))
    } else {
        // Fall back to the local cache, else signal loading
        val cachedDb = withContext(Dispatchers.IO) { repository.localCachedOngoing() }
        if (cachedDb.isNotEmpty()) {
            repository.rawCachedOngoing = cachedDb
            emit(Resource.Success(cachedDb))
        } else {
            emit(Resource.Loading)
        }
    }

    try {
        // Primary: Otakudesu provider, else the first registered one
        val provider =
            ProviderRegistry.get("otakudesu") ?: ProviderRegistry.all().first()

        val providerOngoing = try {
            // coroutineScope rethrows child failures here, so any failure yields an empty list and
            // the fallback providers run.
            coroutineScope {
                repository.listFromProvider(provider)
            }
        } catch (e: Exception) {
            emptyList()
        }

        // The provider the shown list comes from; the enrichment reads the items' details from it.
        var listProvider = provider
        var providerList = if (providerOngoing.isNotEmpty()) {
            providerOngoing
        } else {
            // Fallback: try the other providers one after another
            val otherProviders = ProviderRegistry.all()
                .filter { it.name.lowercase() != provider.name.lowercase() }
            // The first provider giving a non-empty list wins; one that throws is skipped.
            otherProviders.firstNotNullOfOrNull { prov ->
                try {
                    coroutineScope { repository.altCombinedFrom(prov) }.takeIf { it.isNotEmpty() }?.also { listProvider = prov }
                } catch (e: Exception) {
                    null
                }
            } ?: emptyList()
        }

        if (providerList.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                repository.persistOngoing(providerList)
            }
        } else {
            val currentCache = repository.rawCachedOngoing
            // Returns without an error while cached ongoing data exists, so the earlier cached
            // emission stays on screen.
            if (currentCache != null && currentCache.isNotEmpty()) return
            if (repository.localCachedOngoing().isNotEmpty()) return
            emit(
                Resource.Error(
                    "Tidak ada anime on-going yang ditemukan. Periksa koneksi internet Anda."
                )
            )
            return
        }

        // Stored before the merge, so if the merge throws, the cache still holds the fresh list
        // and the catch returns quietly.
        repository.rawCachedOngoing = providerList

        // Fire-and-forget background enrichment
        repository.launchBackgroundEnrichment(providerList, listProvider)

        // Merge cached posters and ratings into the provider list
        val cachedEntities = withContext(Dispatchers.IO) {
            repository.allCachedOngoing()
        }
        val cachedMapByUrl = cachedEntities.associateBy { it.url }
        val cachedMapById = cachedEntities.associateBy { it.id }
        val cachedMapByTitle = cachedEntities.associateBy { it.title.lowercase().trim() }

        // Matches by url, then id, then normalized title; on duplicate keys the last cached entity
        // wins.
        val enrichedList = providerList.map { anime ->
            val cached = cachedMapByUrl[anime.url]
                ?: cachedMapById[anime.computedId]
                ?: cachedMapByTitle[anime.cleanTitle.lowercase().trim()]
            if (cached != null) {
                // Cached values replace provider ones only when not blank, and a rating of "N/A"
                // is ignored.
                anime.copy(
                    posterUrl = cached.posterUrl.takeIf { it.isNotBlank() } ?: anime.posterUrl,
                    rating = cached.rating.takeIf { it.isNotBlank() && it != "N/A" }
                        ?: anime.rating
                )
            } else {
                anime
            }
        }

        repository.rawCachedOngoing = enrichedList
        emit(Resource.Success(enrichedList))
    } catch (e: Exception) {
        val cached = repository.rawCachedOngoing
        if (cached != null && cached.isNotEmpty()) return
        if (repository.localCachedOngoing().isNotEmpty()) return
        emit(Resource.Error(e.localizedMessage ?: "Gagal memuat anime ongoing", e))
    }
}
