package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime

/**
 * Return locally cached anime, or an empty list if reading
 * the cache fails.
 */
internal suspend fun AnimeRepository.ongoingLocalCached(): List<Anime> =
    try {
        animeDao.getAllAnime().map { it.toAnime() }
    } catch (e: Exception) {
        // Callers cannot tell a failed cache read from an empty cache.
        emptyList<Anime>()
    }
