package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.BaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches ongoing pages 1 to 3 from the alternate provider in parallel and
 * merges them, keeping the first entry for each URL.
 */
internal class OngoingAltCombined(
    private val alt: BaseProvider,
) {
    /**
     * Results keep page order, so for a URL on pages 1 and 3, the page 1 entry survives.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Anime> = listOf(
        scope.async { fetch(alt, 1) },
        scope.async { fetch(alt, 2) },
        scope.async { fetch(alt, 3) },
    ).awaitAll()
        .flatten()
        .distinctBy { it.url }

    /**
     * Errors become an empty page, so one failing page never fails awaitAll.
     */
    private suspend fun fetch(
        source: BaseProvider,
        page: Int,
    ): List<Anime> = try {
        source.getOngoing(page)
    } catch (e: Exception) {
        emptyList()
    }
}
