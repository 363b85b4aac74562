/*
 * Adds poster URLs to a weekly schedule from the stored anime list each time that list changes.
 * The schedule is read from the shared ObjectRef on every emission, so its value at that moment is
 * used.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.model.DailySchedule
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class WeeklyScheduleCollector(
    private val schedule: Ref.ObjectRef<List<DailySchedule>>,
    private val collector: FlowCollector<List<DailySchedule>>,
) : FlowCollector<List<AnimeEntity>> {
    override suspend fun emit(items: List<AnimeEntity>) {
        val byUrl = items.associateBy { it.url }
        val byId = items.associateBy { it.id }
        // For duplicate keys, associateBy keeps the last entity.
        val byTitle = items.associateBy { it.title.lowercase().trim() }

        // Lookup tries URL first, then computed id, then lowercase trimmed title.
        val enriched = schedule.element.map { day ->
            day.copy(
                animeList = day.animeList.map { anime ->
                    val cached = byUrl[anime.url]
                        ?: byId[anime.computedId]
                        ?: byTitle[anime.cleanTitle.lowercase().trim()]
                    // A missing match or a blank cached poster leaves the schedule entry
                    // unchanged.
                    if (cached != null && cached.posterUrl.isNotBlank()) {
                        anime.copy(posterUrl = cached.posterUrl)
                    } else {
                        anime
                    }
                }
            )
        }
        collector.emit(enriched)
    }
}
