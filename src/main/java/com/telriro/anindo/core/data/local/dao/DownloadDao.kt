/*
 * Declares the operations on the downloads table: a REPLACE insert, a delete and a partial update
 * by id, and a flow of all rows.
 */
package com.telriro.anindo.core.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import kotlinx.coroutines.flow.Flow

/** Episode downloads; implemented by DownloadDao_Impl. */
@Dao
interface DownloadDao {
    /**
     * Inserting an id that already exists replaces the whole row, so status and progress take the
     * new entity's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(entity: DownloadEntity)

    /**
     * Deleting an id that is not present changes nothing and raises no error.
     */
    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun deleteDownload(id: String)

    /** DownloadWorker's report: status, progress 0..100 and, once written, the file's path. */
    @Query("UPDATE downloads SET status = :status, progress = :progress, localFilePath = :localFilePath WHERE id = :id")
    suspend fun updateDownload(id: String, status: String, progress: Int, localFilePath: String)

    /**
     * The query has no ORDER BY, so a caller that needs a stable order has to sort the list.
     */
    @Query("SELECT * FROM downloads")
    fun getAllDownloads(): Flow<List<DownloadEntity>>
}
