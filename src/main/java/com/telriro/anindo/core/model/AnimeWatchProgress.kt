/*
 * Aggregates one title's watch history, turning summed per-episode watched fractions into overall
 * progress.
 */
package com.telriro.anindo.core.model

data class AnimeWatchProgress(
    val animeId: String = "",
    val cleanTitle: String = "",
    val watchedFractionSum: Float = 0f,
    val completedCount: Int = 0,
    val totalWatchedCount: Int = 0,
    val lastEpisodeTitle: String = ""
) {
    fun calculateProgress(totalEpisodes: Int): Float {
        if (watchedFractionSum <= 0f) return 0f
        // Without a known total, one episode beyond completedCount is assumed; e.g. a sum of 2.5
        // with completedCount 2 gives 2.5/3 ≈ 0.83.
        val effectiveTotal = if (totalEpisodes > 0) totalEpisodes else {
            if (completedCount > 0) completedCount + 1 else 1
        }
        return (watchedFractionSum / effectiveTotal).coerceIn(0f, 1f)
    }
}
