package com.telriro.anindo.core.data.repository

import kotlinx.coroutines.flow.FlowCollector

class AnimeRepositoryIsBookmarkedMap2<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<com.telriro.anindo.core.data.local.entity.AnimeEntity?> {
    override suspend fun emit(value: com.telriro.anindo.core.data.local.entity.AnimeEntity?) {
        // A null entity counts as not bookmarked, so false is emitted.
        collector.emit(value?.isBookmarked == true)
    }
}
