/*
 * Room row holding one episode's saved playback point, plus display values derived on every read
 * rather than stored. For example, 30,000 ms watched of a 120,000 ms episode gives a
 * progressPercent of 0.25.
 */
package com.telriro.anindo.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telriro.anindo.core.model.Anime

/** Where the viewer stopped in one episode; one row per episode URL. */
@Entity(tableName = "episode_progress")
data class EpisodeProgressEntity(
    @PrimaryKey val episodeUrl: String,
    val animeId: String,
    val animeTitle: String,
    val animePosterUrl: String,
    val episodeTitle: String,
    val episodeNumber: String,
    val playbackPositionMs: Long,
    val durationMs: Long,
    val isCompleted: Boolean,
    val lastWatchedAt: Long
) {
    /** Watched share of the episode, 0..1; 0 while the duration is unknown. */
    val progressPercent: Float
        get() = if (durationMs <= 0L) 0f else (playbackPositionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    /** The title and poster cleaned by the same rules as [Anime]. */
    val cleanAnimeTitle: String
        get() = asAnime().cleanTitle

    /**
     * A new Anime is built on each read, so the poster follows Anime's normalisation and nothing
     * is cached.
     */
    val normalizedPosterUrl: String
        get() = asAnime().normalizedPosterUrl

    /**
     * Only the title and poster are filled in. url is left empty and every other field takes
     * Anime's defaults.
     */
    private fun asAnime() = Anime(title = animeTitle, url = "", posterUrl = animePosterUrl)
}
