/*
 * A WorkManager job that downloads one episode file and tracks it in the downloads table. doWork
 * reads the id, URL, referer, file name and title from the input data and resolves the target
 * folder. It then either copies a plain response straight to disk or, for an HLS playlist, fetches
 * each segment in turn and appends it to the same file. Progress is written to the row only when
 * the whole percentage changes, and the row ends as COMPLETED, FAILED or CANCELLED. A failed or
 * cancelled run deletes the partial file.
 */
package com.telriro.anindo.core.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.R
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.network.NetworkClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Runs one download that AppDownloadManager enqueued (under its Wi-Fi-only constraint): fetches
 * the stream through NetworkClient with its referer into the download folder, keeps the row's
 * status, progress and localFilePath current, and posts a notice when done if that setting is on.
 */
class DownloadWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        /**
         * The notification channel id. notifyComplete creates the channel with this id on Android
         * 8 and later before posting.
         */
        const val CHANNEL_ID = "download_channel"
    }

    /**
     * Taken from the application singleton when the worker is constructed, so the app's database
     * must already be available at that point.
     */
    private val downloadDao = AnindoApp.getInstance().database.downloadDao()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settings = AnindoApp.getInstance().settingsManager
        // Without an id there is no row to update, so the job fails at once. A missing URL or
        // referer becomes "" instead.
        val downloadId = inputData.getString("download_id") ?: return@withContext Result.failure()
        val url = inputData.getString("download_url").orEmpty()
        val referer = inputData.getString("download_referer").orEmpty()

        // The location setting is a folder name under the app's download folder, or a full path.
        val location = settings.downloadLocation.value
        // An absolute path is used as given. A relative name such as "Videos" goes under the app's
        // external Downloads folder, or under filesDir when external storage is unavailable.
        val folder = File(location).takeIf { it.isAbsolute }
            ?: File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: applicationContext.filesDir, location)
        // Falls back to the id plus ".mp4" when no file name was passed. outputStream truncates,
        // so an existing file with that name is overwritten.
        val file = File(folder, inputData.getString("download_filename") ?: "$downloadId.mp4")

        try {
            // If the folder still cannot be made, opening the file throws, and the catch marks the
            // row FAILED.
            folder.mkdirs()
            // Marks the row DOWNLOADING at 0% before any bytes arrive.
            downloadDao.updateDownload(downloadId, "DOWNLOADING", 0, "")
            // Holds the last percentage written. It starts at 0 to match the row just set.
            var reported = 0
            // ensureActive runs on every call, so cancelling the job stops the copy at its next
            // report. Only a changed percentage is written: a 200 MB file makes about 3,200 reads
            // of 64 KB but only about 100 row updates.
            val report: suspend (Int) -> Unit = { progress ->
                ensureActive()
                if (progress != reported) {
                    reported = progress
                    downloadDao.updateDownload(downloadId, "DOWNLOADING", progress, "")
                }
            }

            // use closes both the response and the file stream, even when copying throws.
            fetch(url, referer).use { response ->
                file.outputStream().use { out ->
                    // The sanitizer gives playlists this type. An HLS stream is saved as its
                    // segments one after another, which players read as one stream.
                    if (response.header("Content-Type").orEmpty().contains("mpegurl", ignoreCase = true)) {
                        // The whole playlist is read into memory and turned into a list of segment
                        // URLs.
                        val segments = hlsSegments(response.body!!.string(), referer)
                        // Segments are fetched one by one with the same referer and appended to
                        // the file in playlist order.
                        segments.forEachIndexed { index, segment ->
                            fetch(segment, referer).use { copy(it, out) {} }
                            // Progress here counts finished segments, not bytes, because the empty
                            // reporter passed to copy keeps byte progress out of the row. With 40
                            // segments, finishing the tenth reports 10 * 100 / 40 = 25.
                            report((index + 1) * 100 / segments.size)
                        }
                    } else {
                        // A plain file reports progress by bytes, and only when the server sent a
                        // Content-Length.
                        copy(response, out, report)
                    }
                }
            }

            // The path is stored only after both streams have closed, so it names a file whose
            // writing has finished.
            downloadDao.updateDownload(downloadId, "COMPLETED", 100, file.absolutePath)
            // The setting is read at completion time, so turning it off during a download
            // suppresses the notice.
            if (settings.notifyDownloadComplete.value) {
                notifyComplete(inputData.getString("download_title").orEmpty())
            }
            Result.success()
        } catch (e: Exception) {
            // The partial file is removed on every failure, including cancellation.
            file.delete()
            // Cancelling (AppDownloadManager.cancelDownload) also ends up here; the row is still
            // written after the cancellation.
            withContext(NonCancellable) {
                // Whatever the failure, the progress goes back to 0 and the path is cleared.
                downloadDao.updateDownload(downloadId, if (e is CancellationException) "CANCELLED" else "FAILED", 0, "")
            }
            // Rethrowing keeps coroutine cancellation working. Other errors end as a plain
            // Result.failure, which WorkManager does not retry.
            if (e is CancellationException) throw e
            Result.failure()
        }
    }

    /** GET with the referer (none when blank); throws on a non-2xx answer. */
    private fun fetch(url: String, referer: String): Response {
        val builder = Request.Builder().url(url)
        if (referer.isNotBlank()) builder.header("Referer", referer)
        // This is a blocking call; doWork already runs on Dispatchers.IO.
        val response = NetworkClient.client.newCall(builder.build()).execute()
        // The response is closed before throwing so its connection is released. Callers therefore
        // only ever receive successful responses.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Gagal mengunduh $url (HTTP ${response.code})")
        }
        return response
    }

    /** Copies the body to [out], reporting the percentage when the length is known. */
    private suspend fun copy(response: Response, out: OutputStream, report: suspend (Int) -> Unit) {
        // A response with no body writes nothing and reports nothing.
        val body = response.body ?: return
        // OkHttp gives -1 when the server sent no length, and that turns off reporting below.
        val total = body.contentLength()
        var done = 0L
        val buffer = ByteArray(64 * 1024)
        body.byteStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                done += read
                // Gives a whole percent, rounded down: 3 MB of 10 MB reports 30. The math is done
                // in Long, so done * 100 cannot overflow on files larger than about 21 MB.
                if (total > 0) report((done * 100 / total).toInt())
            }
        }
    }

    /**
     * The segment URLs of a media playlist, its init section (EXT-X-MAP) first; a master playlist
     * is followed to its first variant. The sanitizer has already made every URI absolute.
     */
    private fun hlsSegments(playlist: String, referer: String): List<String> {
        // Lines are trimmed and blank ones dropped, so tags and URIs compare without stray
        // whitespace.
        val lines = playlist.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // In a master playlist, the variant URI is the line right after its EXT-X-STREAM-INF tag.
        // Only the first variant listed is used, whatever its bandwidth.
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (variant >= 0) {
            // The variant's playlist is fetched with the same referer and parsed by this same
            // method.
            return hlsSegments(fetch(lines[variant + 1], referer).use { it.body!!.string() }, referer)
        }
        val initSection = lines.firstOrNull { it.startsWith("#EXT-X-MAP") }
            ?.let { Regex("URI=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        // Every line that is not a tag is treated as a segment URI and kept in playlist order
        // after the init section.
        return listOfNotNull(initSection) + lines.filter { !it.startsWith("#") }
    }

    private fun notifyComplete(title: String) {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating a channel that already exists again does not
        // add a duplicate, so this runs on every notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, AppBranding.downloadChannelName, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Unduhan selesai")
            .setContentText(title)
            .setAutoCancel(true)
            .build()
        // Hashing the worker's UUID gives each run its own notification id, so one download's
        // notice does not normally replace another's.
        manager.notify(id.hashCode(), notification)
    }
}
