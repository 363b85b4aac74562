/*
 * Converts each stored anime entity from the upstream flow into the Anime model as it arrives.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Map flow: stored anime entity → Anime model
internal class ObserveAnimeMapFlow(
    private val upstream: Flow<AnimeEntity>,
) : Flow<Anime> {
    override suspend fun collect(collector: FlowCollector<Anime>) {
        // Every collect call collects the upstream anew, and each emit suspends until the
        // downstream collector has handled the converted value.
        upstream.collect { entity ->
            collector.emit(entity.toAnime())
        }
    }
}
