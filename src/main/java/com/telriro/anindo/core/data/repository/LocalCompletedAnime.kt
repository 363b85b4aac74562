/*
 * Lists locally stored anime that pass the filter below, or an empty list if reading fails.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime

suspend fun AnimeRepository.localCompletedAnime(): List<Anime> {
    return try {
        animeDao.getAllAnime().map { it.toAnime() }
            .filter { 
                // Either test is enough, so any Series passes whatever its status; both checks
                // ignore case.
                it.cleanStatus.equals("Completed", ignoreCase = true) || it.type.equals("Series", ignoreCase = true)
            }
    }
    catch (e: Exception) {
        emptyList()
    }
}
