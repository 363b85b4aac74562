/*
 * Returns stored anime whose clean status contains "Ongoing" or "Episode", ignoring case; any
 * exception during loading gives an empty list.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime

internal suspend fun loadLocalOngoing(repository: AnimeRepository): List<Anime> = try {
    repository.animeDao.getAllAnime()
        .map { it.toAnime() }
        .filter {
            it.cleanStatus.contains("Ongoing", ignoreCase = true) ||
                it.cleanStatus.contains("Episode", ignoreCase = true)
        }
} catch (e: Exception) {
    emptyList()
}
