/*
 * Maps the Room row for the anime table to and from the Anime model. fromAnime turns nullable
 * fields into strings, joins the genre list with commas and stamps the save time. toAnime splits
 * the genres back into a list, so genres round-trip apart from spacing and empty entries.
 */
package com.telriro.anindo.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telriro.anindo.core.model.Anime

/**
 * A stored anime: the cached feed and detail rows and the bookmarks. id is the anime's
 * computedId; genres are kept comma-joined; a missing rating is stored as "N/A".
 */
@Entity(tableName = "anime")
data class AnimeEntity(
    @PrimaryKey val id: String,
    val title: String,
    val posterUrl: String,
    val rating: String,
    val type: String,
    val status: String,
    val synopsis: String,
    val genres: String,
    val provider: String,
    val url: String,
    val totalEpisodes: Int = 0,
    val isBookmarked: Boolean,
    val lastUpdated: Long
) {
    /**
     * Genres are split on commas, and each is trimmed with blanks dropped. So "" gives an empty
     * list and "Action, Drama" gives [Action, Drama]. The other fields come back as stored, for
     * example "" for a poster that was missing, not null.
     */
    fun toAnime(): Anime = Anime(
        title = title,
        url = url,
        posterUrl = posterUrl,
        provider = provider,
        type = type,
        status = status,
        synopsis = synopsis,
        rating = rating,
        id = id,
        genres = genres.split(",").map { it.trim() }.filter { it.isNotEmpty() },
        totalEpisodes = totalEpisodes
    )

    companion object {
        // isBookmarked defaults to false, so a caller that wants to keep an existing bookmark must
        // pass it in. lastUpdated is set to the current time on every conversion.
        fun fromAnime(anime: Anime, isBookmarked: Boolean = false): AnimeEntity = AnimeEntity(
            id = anime.computedId,
            title = anime.title,
            posterUrl = anime.posterUrl ?: "",
            rating = anime.rating ?: "N/A",
            type = anime.type ?: "",
            status = anime.status ?: "",
            synopsis = anime.synopsis ?: "",
            genres = anime.genres.joinToString(","),
            provider = anime.provider,
            url = anime.url,
            totalEpisodes = anime.totalEpisodes,
            isBookmarked = isBookmarked,
            lastUpdated = System.currentTimeMillis()
        )
    }
}
