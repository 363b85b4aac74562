/*
 * Drives the CastManager singleton through one cast session under Robolectric: init, a load
 * refused while unconnected, connecting to the only listed device, a load read back from
 * SimulatedReceiver, then disconnect. The order matters, since the test expects loadMedia to
 * return false before connect and true after it.
 */
package com.telriro.anindo.core.cast

import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.framework.SimulatedReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CastManagerTest {

    @Test fun castingLoadsTheEpisodeOnTheChosenReceiverUntilDisconnected() {
        CastManager.init(ApplicationProvider.getApplicationContext())
        // While no receiver is connected, loadMedia returns false.
        assertFalse(CastManager.loadMedia("Judul - Episode 1", "http://127.0.0.1/a.mp4", null, 0, ""))

        // single() fails the test unless init has listed exactly one device.
        CastManager.connect(CastManager.devices.value.single())
        assertTrue(CastManager.isConnected.value)
        assertTrue(CastManager.loadMedia("Judul - Episode 1", "http://127.0.0.1/ep1/index.m3u8", "http://127.0.0.1/p.png", 42_000, "http://127.0.0.1/ep1"))

        val media = SimulatedReceiver.loaded.last()
        // The playlist URL comes back typed application/x-mpegurl, 42_000 arrives as the Long
        // currentTime, and the last loadMedia argument is stored as referer in customData.
        assertEquals(
            listOf("http://127.0.0.1/ep1/index.m3u8", "application/x-mpegurl", "Judul - Episode 1", listOf("http://127.0.0.1/p.png"), 42_000L, "http://127.0.0.1/ep1"),
            listOf(media.mediaInfo!!.contentUrl, media.mediaInfo!!.contentType, media.mediaInfo!!.metadata!!.getString("title"),
                media.mediaInfo!!.metadata!!.images, media.currentTime, media.mediaInfo!!.customData!!.getString("referer"))
        )

        CastManager.disconnect()
        assertFalse(CastManager.isConnected.value)
    }
}
