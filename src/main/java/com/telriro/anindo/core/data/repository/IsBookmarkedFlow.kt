/*
 * A cold Flow of bookmark flags built over a flow of nullable anime rows. Nothing runs until
 * collect is called, and each collection starts a new collection of source.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsBookmarkedFlow(
    private val source: Flow<AnimeEntity?>
) : Flow<Boolean> {
    /**
     * Runs in the caller's coroutine, so cancelling this collection also stops source.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each entity from source is mapped to its bookmark flag before reaching collector.
        source.collect(IsBookmarkedCollector(collector))
    }
}
