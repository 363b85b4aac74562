package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.AppDatabase
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

// ============================================================
//  Universal Anime Repository
//  Uses ProviderRegistry to fetch data from all active providers
// ============================================================

class AnimeRepository(private val database: AppDatabase) {

    /**
     * Cari anime berdasarkan query dari semua provider
     */
    fun searchAnime(query: String): Flow<Resource<List<Anime>>> = flow {
        // A blank query returns an empty success at once, with no Loading state and no provider
        // call.
        if (query.isBlank()) {
            emit(Resource.Success(emptyList()))
            return@flow
        }
        emit(Resource.Loading)
        try {
            val results = ProviderRegistry.searchAll(query)
            // No results is reported as an Error with a message, not as an empty Success.
            if (results.isEmpty()) {
                emit(Resource.Error("Tidak ada anime yang ditemukan untuk '$query'"))
            } else {
                emit(Resource.Success(results))
            }
        } catch (e: Exception) {
            // localizedMessage can be null, so a generic message is used instead.
            emit(Resource.Error(e.localizedMessage ?: "Terjadi kesalahan saat mencari", e))
        }
    }

    /**
     * Resolve stream URL untuk episode
     */
    suspend fun resolveStreamForEpisodeUrl(
        episodeUrl: String,
        episodeTitle: String,
        preferredProvider: String? = null
    ): StreamResult = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, so callers may invoke it from the main thread.
        ProviderRegistry.resolveStreamForEpisodeUrl(
            episodeUrl, episodeTitle, preferredProvider
        )
    }
}
