/*
 * Wraps a downstream collector of Anime lists so it can accept lists of AnimeEntity instead.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime
import kotlinx.coroutines.flow.FlowCollector

class BookmarkedAnimeCollector(private val collector: FlowCollector<List<Anime>>) : FlowCollector<List<AnimeEntity>> {
    override suspend fun emit(value: List<AnimeEntity>) {
        // Converts element by element, keeping list order and size.
        collector.emit(value.map { it.toAnime() })
    }
}
