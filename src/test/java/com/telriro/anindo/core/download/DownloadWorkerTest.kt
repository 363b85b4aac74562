/*
 * Runs a whole download through AppDownloadManager and the WorkManager test driver against a local
 * HttpServer, then checks the row, the file and the notification. download turns Wi-Fi-only on,
 * enqueues, checks the work waits for an unmetered network with the row QUEUED, marks its
 * constraints met and polls until the work has finished before reading the row back.
 */
package com.telriro.anindo.core.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {

    /**
     * 300_000 bytes cycling through 0..250, so any dropped, repeated or reordered byte shows in
     * the array comparison.
     */
    private val video = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * One entry per request, so referers.single() proves exactly one request was made and shows
     * its Referer.
     */
    private val referers = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each path answers 200 with a fixed body and its exact length.
        fun serve(path: String, type: String, body: ByteArray) = createContext(path) { exchange ->
            referers += exchange.requestHeaders.getFirst("Referer")
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        serve("/ep1.mp4", "video/mp4", video)
        // A two-segment playlist with relative segment names, which must be resolved against the
        // playlist's folder.
        serve("/ep1/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray())
        serve("/ep1/seg0.ts", "video/mp2t", video.copyOfRange(0, 1000))
        // The first 1000 bytes and the next 500, so joined they equal the first 1500 bytes of
        // video.
        serve("/ep1/seg1.ts", "video/mp2t", video.copyOfRange(1000, 1500))
        start()
    }

    @After fun stop() = server.stop(0)

    /**
     * Enqueues a Wi-Fi-only download through AppDownloadManager; once WorkManager has the
     * unmetered network, DownloadWorker runs. Returns the row when the work has finished.
     */
    private fun download(path: String): DownloadEntity = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val downloads = AnindoApp.getInstance().database.downloadDao().getAllDownloads()
        // Set before enqueueing, so the work carries the unmetered-network constraint checked
        // below.
        AnindoApp.getInstance().settingsManager.setDownloadWifiOnly(true)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val id = AppDownloadManager(context).enqueueDownload("a1", "Judul", null, "Episode 1", "http://127.0.0.1/judul/1",
            "http://127.0.0.1:${server.address.port}$path", referer = "http://127.0.0.1/judul/1")

        val workManager = WorkManager.getInstance(context)
        val work = workManager.getWorkInfosByTag("download_$id").get().single()
        assertEquals(listOf(NetworkType.UNMETERED, "QUEUED"), listOf(work.constraints.requiredNetworkType, downloads.first().single { it.id == id }.status))
        // The work stays enqueued until the driver reports its constraints met.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        // Polls every 20 ms; withTimeout fails the test if the work has not finished within 10
        // seconds.
        withTimeout(10_000) { while (!workManager.getWorkInfoById(work.id).get()!!.state.isFinished) delay(20) }
        downloads.first().single { it.id == id }
    }

    @Test fun aDownloadEndsAsACompletedFileWithTheServedBytes() {
        val row = download("/ep1.mp4")
        // The file name joins title, episode and 720p with underscores, and the referer given to
        // enqueueDownload is the one the server saw.
        assertEquals(listOf("COMPLETED", 100, "Judul_Episode_1_720p.mp4", "http://127.0.0.1/judul/1"),
            listOf(row.status, row.progress, File(row.localFilePath).name, referers.single()))
        assertArrayEquals(video, File(row.localFilePath).readBytes())
        // The notice when done (the setting is on by default)
        val notice = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Exactly one notification, whose text joins title and episode with a dash.
        assertEquals("Judul - Episode 1", notice.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun anHlsDownloadIsSavedAsItsSegmentsJoined() {
        // The saved file is the two segments joined in playlist order.
        assertArrayEquals(video.copyOfRange(0, 1500), File(download("/ep1/index.m3u8").localFilePath).readBytes())
    }
}
