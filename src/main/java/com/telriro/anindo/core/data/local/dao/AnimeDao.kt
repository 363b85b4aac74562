/*
 * Declares the queries over the anime table: one-shot suspend lookups, two REPLACE inserts that
 * act as upserts, and flows that emit again whenever the table changes.
 */
package com.telriro.anindo.core.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import kotlinx.coroutines.flow.Flow

/** Cached anime rows and bookmarks; implemented by AnimeDao_Impl. */
@Dao
interface AnimeDao {
    /**
     * Lookups return null when no row matches. url and title are not keys, so when several rows
     * match, LIMIT 1 returns one of them in no defined order.
     */
    @Query("SELECT * FROM anime WHERE id = :id LIMIT 1")
    suspend fun getAnimeById(id: String): AnimeEntity?

    @Query("SELECT * FROM anime WHERE url = :url LIMIT 1")
    suspend fun getAnimeByUrl(url: String): AnimeEntity?

    /** [pattern] is a LIKE pattern, e.g. "%title%". */
    @Query("SELECT * FROM anime WHERE title LIKE :pattern LIMIT 1")
    suspend fun findAnimeByTitle(pattern: String): AnimeEntity?

    @Query("SELECT * FROM anime")
    suspend fun getAllAnime(): List<AnimeEntity>

    /**
     * Bookmarks come newest first by lastUpdated; a row leaves this list once it is upserted with
     * isBookmarked false.
     */
    @Query("SELECT * FROM anime WHERE isBookmarked = 1 ORDER BY lastUpdated DESC")
    suspend fun getBookmarkedAnimeList(): List<AnimeEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAnime(anime: AnimeEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAnimeList(list: List<AnimeEntity>)

    @Query("SELECT * FROM anime WHERE isBookmarked = 1 ORDER BY lastUpdated DESC")
    fun observeBookmarkedAnime(): Flow<List<AnimeEntity>>

    @Query("SELECT * FROM anime WHERE id = :id LIMIT 1")
    fun observeAnimeById(id: String): Flow<AnimeEntity?>

    @Query("SELECT * FROM anime")
    fun observeAllAnime(): Flow<List<AnimeEntity>>
}
