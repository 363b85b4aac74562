/*
 * Loads completed pages 1 and 2 from the given provider at the same time and joins them with page
 * 1 first, so distinctBy keeps the page-1 entry.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.BaseProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun AnimeRepository.completedAnimeList(primary: BaseProvider?): List<Anime> = coroutineScope {
    val p1 = async {
        try {
            primary?.getCompleted(1) ?: emptyList()
        } catch (e: Exception) {
            emptyList<Anime>()
        }
    }
    val p2 = async {
        try {
            primary?.getCompleted(2) ?: emptyList()
        } catch (e: Exception) {
            emptyList<Anime>()
        }
    }

    // Merge both results; duplicates are dropped by URL below
    p1.await() + p2.await()
}.distinctBy { it.url }
