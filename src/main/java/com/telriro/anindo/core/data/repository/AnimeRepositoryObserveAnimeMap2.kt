package com.telriro.anindo.core.data.repository

import kotlinx.coroutines.flow.FlowCollector

class AnimeRepositoryObserveAnimeMap2<T>(
    private val collector: FlowCollector<com.telriro.anindo.core.model.Anime?>
) : FlowCollector<com.telriro.anindo.core.data.local.entity.AnimeEntity?> {
    override suspend fun emit(value: com.telriro.anindo.core.data.local.entity.AnimeEntity?) {
        // A null entity is forwarded as null rather than being filtered out.
        collector.emit(value?.toAnime())
    }
}
