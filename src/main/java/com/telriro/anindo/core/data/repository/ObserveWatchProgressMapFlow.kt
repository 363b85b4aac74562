/*
 * Emits a map of per-anime watch progress for each upstream list of episode rows, leaving the
 * grouping and sums to WatchProgressMapCollector.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.AnimeWatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveWatchProgressMapFlow(
    private val upstream: Flow<List<EpisodeProgressEntity>>,
) : Flow<Map<String, AnimeWatchProgress>> {
    /**
     * Each collect call wraps its own collector in a new WatchProgressMapCollector.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, AnimeWatchProgress>>) {
        upstream.collect(WatchProgressMapCollector(collector))
    }
}
