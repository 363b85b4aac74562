/*
 * Adapts a collector of maps to receive episode progress lists, re-emitting each list as a map
 * keyed by episodeUrl.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import kotlinx.coroutines.flow.FlowCollector

internal class EpisodeProgressMapCollector(
    private val collector: FlowCollector<Map<String, EpisodeProgressEntity>>,
) : FlowCollector<List<EpisodeProgressEntity>> {
    override suspend fun emit(items: List<EpisodeProgressEntity>) {
        // When URLs repeat, associateBy keeps the last entry for that key.
        collector.emit(items.associateBy { it.episodeUrl })
    }
}
