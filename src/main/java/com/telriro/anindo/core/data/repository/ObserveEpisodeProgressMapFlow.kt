/*
 * Emits one episodeUrl-keyed map for each progress list the upstream emits, by routing collection
 * through EpisodeProgressMapCollector.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Map of episodeUrl → EpisodeProgressEntity for quick per-episode lookup. */
internal class ObserveEpisodeProgressMapFlow(
    private val upstream: Flow<List<EpisodeProgressEntity>>,
) : Flow<Map<String, EpisodeProgressEntity>> {
    override suspend fun collect(collector: FlowCollector<Map<String, EpisodeProgressEntity>>) {
        // Each collect call builds a new adapter around that caller's collector, so no state is
        // shared between collectors.
        upstream.collect(EpisodeProgressMapCollector(collector))
    }
}
