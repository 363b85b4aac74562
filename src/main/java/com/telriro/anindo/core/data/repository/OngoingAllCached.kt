package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity

/**
 * Loads every cached anime, or an empty list when the lookup fails.
 */
internal class OngoingAllCached(
    private val repository: AnimeRepository,
) {
    /**
     * A failed DAO lookup also returns empty, indistinguishable from an empty cache.
     */
    suspend operator fun invoke(): List<AnimeEntity> = try {
        repository.animeDao.getAllAnime()
    } catch (e: Exception) {
        emptyList()
    }
}
