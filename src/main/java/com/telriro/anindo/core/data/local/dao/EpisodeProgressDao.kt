/*
 * Room access to the episode_progress table, keyed by episode URL. Rows are written by upsert and
 * read either once through suspend queries or as Flows that Room re-emits whenever the table
 * changes. History reads come newest first by lastWatchedAt, while reads for one anime come in no
 * set order.
 */
package com.telriro.anindo.core.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import kotlinx.coroutines.flow.Flow

/** Watch progress and history; implemented by EpisodeProgressDao_Impl. */
@Dao
interface EpisodeProgressDao {
    /**
     * REPLACE makes this an upsert. Because episodeUrl is the primary key, saving progress for an
     * episode that already has a row overwrites that whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProgress(progress: EpisodeProgressEntity)

    @Query("DELETE FROM episode_progress WHERE episodeUrl = :episodeUrl")
    suspend fun deleteProgress(episodeUrl: String)

    @Query("DELETE FROM episode_progress")
    suspend fun clearHistory()

    /** Drops rows whose key is a stream URL rather than an episode page. */
    @Query("DELETE FROM episode_progress WHERE episodeUrl LIKE '%cloudflarestorage.com%' OR episodeUrl LIKE '%r2.%' OR episodeUrl LIKE '%/api/hls%' OR episodeUrl LIKE '%X-Amz-%' OR episodeUrl LIKE '%.mp4?%' OR episodeUrl LIKE '%desustream%'")
    suspend fun cleanupCorruptedStreamHistory()

    /**
     * episodeUrl is the primary key, so there is at most one match. Returns null when no progress
     * was ever saved for that URL.
     */
    @Query("SELECT * FROM episode_progress WHERE episodeUrl = :episodeUrl LIMIT 1")
    suspend fun getProgress(episodeUrl: String): EpisodeProgressEntity?

    @Query("SELECT * FROM episode_progress WHERE animeId = :animeId")
    fun observeProgressForAnime(animeId: String): Flow<List<EpisodeProgressEntity>>

    /**
     * This list has no limit. observeRecentHistory uses the same ordering but stops at 50 rows.
     */
    @Query("SELECT * FROM episode_progress ORDER BY lastWatchedAt DESC")
    fun observeAllProgress(): Flow<List<EpisodeProgressEntity>>

    @Query("SELECT * FROM episode_progress ORDER BY lastWatchedAt DESC LIMIT 50")
    fun observeRecentHistory(): Flow<List<EpisodeProgressEntity>>

    /**
     * Takes one snapshot in the same newest-first order as observeAllProgress, for callers that
     * need no updates.
     */
    @Query("SELECT * FROM episode_progress ORDER BY lastWatchedAt DESC")
    suspend fun getAllProgressList(): List<EpisodeProgressEntity>

    /**
     * Removes every listed URL in one statement. URLs that have no row are simply skipped.
     */
    @Query("DELETE FROM episode_progress WHERE episodeUrl IN (:episodeUrls)")
    suspend fun deleteProgressList(episodeUrls: List<String>)
}
