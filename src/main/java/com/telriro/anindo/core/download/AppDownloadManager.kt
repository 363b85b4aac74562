/*
 * Records a new episode download in the local database as a QUEUED row, then hands the transfer to
 * a one-time WorkManager job that runs DownloadWorker. The row id also appears in the job's tag as
 * "download_$id", so cancelling and deleting need only that id to find the work. The network
 * constraint is read from the Wi-Fi-only setting each time a request is built, so a change to that
 * setting affects only downloads enqueued afterwards.
 */
package com.telriro.anindo.core.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.local.dao.DownloadDao
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import java.io.File
import java.util.UUID

/**
 * Manager for download operations - allows starting and canceling download work.
 */
class AppDownloadManager(private val context: Context) {

    private val workManager: WorkManager = WorkManager.getInstance(context)
    /**
     * The DAO is fetched from the application singleton when this manager is constructed, so
     * AnindoApp must already be initialised by then.
     */
    private val downloadDao: DownloadDao = AnindoApp.getInstance().database.downloadDao()

    /**
     * Enqueue a new download for an episode.
     */
    suspend fun enqueueDownload(
        animeId: String,
        animeTitle: String,
        posterUrl: String?,
        episodeTitle: String,
        episodeUrl: String,
        videoStreamUrl: String,
        referer: String = "",
        quality: String = "720p"
    ): String {
        // A fresh random UUID serves as both the database key and the tag suffix, so enqueuing the
        // same episode twice creates two independent rows and jobs.
        val downloadId = UUID.randomUUID().toString()
        // Every character outside ASCII letters and digits becomes an underscore, e.g. "One Piece:
        // 1" becomes "One_Piece__1", so the file name has no spaces or path separators.
        val safeTitle = animeTitle.replace("[^a-zA-Z0-9]".toRegex(), "_")
        val safeEpisodeTitle = episodeTitle.replace("[^a-zA-Z0-9]".toRegex(), "_")
        // Titles that differ only in punctuation produce the same file name, e.g. "A-B" and "A B"
        // both give "A_B".
        val fileName = "${safeTitle}_${safeEpisodeTitle}_${quality}.mp4"

        // Create download entity
        val entity = DownloadEntity(
            id = downloadId,
            animeId = animeId,
            animeTitle = animeTitle,
            animeBannerUrl = posterUrl,
            episodeTitle = episodeTitle,
            episodeUrl = episodeUrl,
            videoUrl = videoStreamUrl,
            quality = quality,
            status = "QUEUED",
            progress = 0
        )
        // The row is inserted before the job is queued, so it exists before any job for this id
        // can run.
        downloadDao.insertDownload(entity)

        // Start WorkManager job
        val inputData = Data.Builder()
            .putString("download_id", downloadId)
            .putString("download_url", videoStreamUrl)
            .putString("download_title", "$animeTitle - $episodeTitle")
            .putString("download_filename", fileName)
            .putString("download_referer", referer)
            .build()

        // If reading the setting throws for any reason, the code falls back to false, which means
        // any connected network is allowed.
        val wifiOnly = try { AnindoApp.getInstance().settingsManager.downloadWifiOnly.value } catch (e: Throwable) { false }

        // With UNMETERED, the job waits until an unmetered network is available. With CONNECTED,
        // any network connection satisfies it.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()

        val workRequest = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setConstraints(constraints)
            .setInputData(inputData)
            .addTag("download_$downloadId")
            .build()

        // The enqueue call returns without waiting for the download, so the returned id is the
        // caller's handle for cancelDownload and deleteDownload.
        workManager.enqueue(workRequest)
        return downloadId
    }

    /**
     * Cancel a running or queued download.
     */
    fun cancelDownload(downloadId: String) {
        // Cancelling by tag covers both queued and running work for this id. The database row and
        // its status are left unchanged.
        workManager.cancelAllWorkByTag("download_$downloadId")
    }

    /**
     * Delete a download and its file.
     */
    suspend fun deleteDownload(downloadId: String, filePath: String = "") {
        // The job is cancelled first, before its file and row are removed.
        cancelDownload(downloadId)
        // With the default blank path, only the job and the row are removed. Any exception from
        // file deletion is swallowed, so the row is still deleted.
        if (!filePath.isBlank()) {
            try {
                val file = File(filePath)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                // Ignore file deletion errors
            }
        }
        // The row is removed even if the file could not be deleted or did not exist.
        downloadDao.deleteDownload(downloadId)
    }
}
