/*
 * Exposes a flow of AnimeEntity lists as a flow of Anime lists, converting each emission through
 * BookmarkedAnimeCollector.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BookmarkedAnimeFlow(private val upstream: Flow<List<AnimeEntity>>) : Flow<List<Anime>> {
    override suspend fun collect(collector: FlowCollector<List<Anime>>) {
        // Each collect call subscribes to upstream anew, with nothing cached between collectors.
        upstream.collect(BookmarkedAnimeCollector(collector))
    }
}
