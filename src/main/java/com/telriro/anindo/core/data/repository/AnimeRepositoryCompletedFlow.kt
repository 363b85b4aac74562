/*
 * Emits completed-anime results into the collector in stages: the in-memory list first, then local
 * storage, then a network fetch from a preferred provider with fallback to the other registered
 * providers. The repository's rawCachedCompleted list is the shared state: it is read for early
 * emissions and fallbacks, and overwritten after each successful load. Failures fall back to
 * cached data when there is any, otherwise to an error.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Internal data source for getCompletedAnime. */
internal class AnimeRepositoryCompletedFlow(
    private val forceRefresh: Boolean,
    private val repository: AnimeRepository
) {
    suspend operator fun invoke(collector: FlowCollector<Resource<List<Anime>>>) {
        // With a non-empty memory cache, that data is emitted at once, but the network fetch below
        // still runs and may emit again.
        if (!forceRefresh && repository.rawCachedCompleted.isNotEmpty()) {
            collector.emit(Resource.Success(repository.rawCachedCompleted))
        }

        // Local storage is read only when the memory cache is empty; Loading is emitted only when
        // both are empty.
        if (!forceRefresh && repository.rawCachedCompleted.isEmpty()) {
            val localCached = withContext(Dispatchers.IO) { repository.localCachedCompleted() }
            if (localCached.isNotEmpty()) {
                repository.rawCachedCompleted = localCached
                collector.emit(Resource.Success(localCached))
            } else {
                collector.emit(Resource.Loading)
            }
        }

        try {
            // The first registered provider is preferred; the named lookup is used only when the
            // registry list is empty.
            val preferredProvider = ProviderRegistry.all().firstOrNull() ?: ProviderRegistry.get("otakudesu")
            val completedResolved = try {
                coroutineScope { repository.run { fetchCompleted(preferredProvider) } }
            } catch (_: Exception) { emptyList() }

            val completed = if (completedResolved.isNotEmpty()) {
                completedResolved
            } else {
                // Alternatives skip the preferred provider by case-insensitive name; if it was
                // null, all providers are tried in order and the first non-empty result wins.
                val providerName = preferredProvider?.name?.lowercase()
                val altProviders = ProviderRegistry.all().filter { it.name.lowercase() != providerName }
                var resolvedFromAlt = emptyList<Anime>()
                for (altProvider in altProviders) {
                    // A failing alternative provider is skipped
                    val altResolved = try {
                        coroutineScope { repository.run { fetchAltCombined(altProvider) } }
                    } catch (_: Exception) { emptyList() }
                    if (altResolved.isNotEmpty()) {
                        resolvedFromAlt = altResolved
                        break
                    }
                }
                resolvedFromAlt
            }

            if (completed.isNotEmpty()) {
                // Persist the fetched entries locally
                withContext(Dispatchers.IO) { repository.syncCompletedToLocal(completed) }
                repository.rawCachedCompleted = completed
                collector.emit(Resource.Success(completed))
            } else {
                // An empty fetch keeps any previously cached list rather than replacing it with
                // nothing.
                if (repository.rawCachedCompleted.isNotEmpty()) {
                    collector.emit(Resource.Success(repository.rawCachedCompleted))
                } else {
                    val unit = AppBranding.contentUnit.lowercase()
                    collector.emit(Resource.Error("Tidak ada $unit tamat yang ditemukan."))
                }
            }
        } catch (e: Exception) {
            // Exceptions not caught by the inner fetches, such as a failure while saving to local
            // storage, land here.
            if (repository.rawCachedCompleted.isNotEmpty()) {
                collector.emit(Resource.Success(repository.rawCachedCompleted))
            } else {
                collector.emit(Resource.Error(e.localizedMessage ?: "Terjadi kesalahan saat memuat", e))
            }
        }
    }
}
