/*
 * Converts each stored anime row into the Anime model before passing it on, for flows that watch a
 * single anime.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.Anime
import kotlinx.coroutines.flow.FlowCollector

class ObserveAnimeCollector(
    private val collector: FlowCollector<Anime?>
) : FlowCollector<AnimeEntity?> {
    /**
     * toAnime rebuilds the genre list from the comma string on every emission.
     */
    override suspend fun emit(value: AnimeEntity?) {
        // A null entity is forwarded as null rather than being filtered out.
        collector.emit(value?.toAnime())
    }
}
