/*
 * Fetches completed anime pages 1 and 2 from one provider concurrently and merges them, dropping
 * repeated URLs.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.provider.BaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class CompletedAltCombiner(private val alt: BaseProvider) {
    suspend operator fun invoke(scope: CoroutineScope): List<Anime> = with(scope) {
        // A failing page becomes an empty list, so the other page's results are still returned.
        val p1 = async { try { alt.getCompleted(1) } catch (_: Exception) { emptyList() } }
        val p2 = async { try { alt.getCompleted(2) } catch (_: Exception) { emptyList() } }
        // Page 1 comes first in the sum, so for a URL on both pages the page 1 entry is kept.
        val r1 = p1.await(); val r2 = p2.await()
        (r1 + r2).distinctBy { it.url }
    }
}
