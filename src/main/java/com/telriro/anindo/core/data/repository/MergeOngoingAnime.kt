package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.BaseProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetch ongoing pages 1-3 in parallel and merge them, deduplicating
 * by url with first-occurrence order preserved.
 */
internal suspend fun mergeOngoingAnime(primary: BaseProvider): List<Anime> = coroutineScope {
    // All three start before any await, so pages load concurrently; for duplicate urls the entry
    // from the lowest page wins.
    val page1 = async { OngoingPrimaryPage1(primary)() }
    val page2 = async { OngoingPrimaryPage2(primary)() }
    val page3 = async { fetchOngoingPage3(primary) }

    (page1.await() + page2.await() + page3.await())
        .distinctBy { it.url }
}
