/*
 * Adapts a collector of Booleans so it can receive stored anime rows, turning each row into its
 * bookmark flag as the row arrives.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import kotlinx.coroutines.flow.FlowCollector

class IsBookmarkedCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<AnimeEntity?> {
    /**
     * This suspends until the downstream collector has taken the value, so backpressure passes
     * straight through.
     */
    override suspend fun emit(value: AnimeEntity?) {
        // A null entity counts as not bookmarked, so false is emitted.
        collector.emit(value?.isBookmarked == true)
    }
}
