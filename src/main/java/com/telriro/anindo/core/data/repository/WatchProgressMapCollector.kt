/*
 * Builds per-anime watch progress from a list of episode rows and emits one lookup map per list.
 * Rows are grouped by anime id, or by normalized title when the id is blank, then deduplicated by
 * episode URL before summing.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.AnimeWatchProgress
import kotlinx.coroutines.flow.FlowCollector

internal class WatchProgressMapCollector(
    private val collector: FlowCollector<Map<String, AnimeWatchProgress>>,
) : FlowCollector<List<EpisodeProgressEntity>> {
    override suspend fun emit(items: List<EpisodeProgressEntity>) {
        val byAnime = items.groupBy {
            if (it.animeId.isNotBlank()) it.animeId else it.cleanAnimeTitle.lowercase().trim()
        }
        val out = mutableMapOf<String, AnimeWatchProgress>()
        byAnime.forEach { (_, episodes) ->
            val uniqueEpisodes = episodes.distinctBy { it.episodeUrl }
            // A completed episode adds 1; an unfinished one adds progressPercent only when
            // durationMs is positive. For example, one completed episode plus one with
            // progressPercent p gives 1 + p.
            val totalProgress = uniqueEpisodes.fold(0f) { acc, ep ->
                when {
                    ep.isCompleted -> acc + 1f
                    ep.durationMs > 0 -> acc + ep.progressPercent
                    else -> acc
                }
            }

            val completed = uniqueEpisodes.count { it.isCompleted }
            // Groups with no progress are skipped, and so is a NaN sum, since !(NaN > 0) is true.
            if (!(totalProgress > 0f)) return@forEach

            // groupBy never yields an empty group, so first() always exists; its id, title and
            // episode title stand for the whole group.
            val representative = uniqueEpisodes.first()
            val watchProgress = AnimeWatchProgress(
                animeId = representative.animeId,
                cleanTitle = representative.cleanAnimeTitle,
                watchedFractionSum = totalProgress,
                completedCount = completed,
                totalWatchedCount = uniqueEpisodes.size,
                lastEpisodeTitle = representative.episodeTitle,
            )

            // One shared progress object is stored under the id, the normalized title and every
            // episode URL, so callers can look it up by any of them.
            if (representative.animeId.isNotBlank()) {
                out[representative.animeId] = watchProgress
            }
            val normalizedTitle = representative.cleanAnimeTitle.lowercase().trim()
            if (normalizedTitle.isNotBlank()) {
                out[normalizedTitle] = watchProgress
            }

            // A later group overwrites any key it shares with an earlier one, such as the same
            // title or episode URL.
            uniqueEpisodes.forEach { episode ->
                if (episode.episodeUrl.isNotBlank()) {
                    out[episode.episodeUrl] = watchProgress
                }
            }
        }
        collector.emit(out)
    }
}
