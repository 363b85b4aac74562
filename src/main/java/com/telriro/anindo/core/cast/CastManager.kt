/*
 * Keeps one process-wide Cast context and exposes its state as flows. init must run first: it
 * fetches the shared CastContext, registers a session listener that flips isConnected, and reads
 * the current session and the receiver list once. The results of connect and disconnect arrive
 * later through that listener. loadMedia builds the media description for an episode and sends it
 * to whatever session is current.
 */
package com.telriro.anindo.core.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastDevice
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.MediaInfo
import com.google.android.gms.cast.framework.MediaLoadRequestData
import com.google.android.gms.cast.framework.MediaMetadata
import com.google.android.gms.cast.framework.SessionManagerListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Casting to a TV: the receivers found on the network, the session on one of them, and loading an
 * episode's stream on it.
 */
object CastManager {

    /**
     * Set only by init; any other member called before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var castContext: CastContext

    /**
     * Written only in init, so the list holds what had been discovered at that moment and does not
     * follow later discovery.
     */
    private val _devices = MutableStateFlow<List<CastDevice>>(emptyList())
    /** The receivers found, listed by the device dialog. */
    val devices: StateFlow<List<CastDevice>> = _devices.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    /** True while a session is on; the player's cast chip reads it. */
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * The listener is registered before the initial read below, so a session that starts in
     * between is still reported.
     */
    fun init(context: Context) {
        castContext = CastContext.getSharedInstance(context)
        castContext.sessionManager.addSessionManagerListener(object : SessionManagerListener {
            override fun onSessionStarted(session: CastSession, sessionId: String) {
                _isConnected.value = true
            }

            override fun onSessionEnded(session: CastSession, error: Int) {
                _isConnected.value = false
            }
        })
        // Covers a session that was already running before init, which would produce no
        // onSessionStarted.
        _isConnected.value = castContext.sessionManager.currentCastSession != null
        _devices.value = castContext.discoveredDevices
    }

    fun connect(device: CastDevice) {
        // Returns at once; isConnected turns true only when onSessionStarted fires later.
        castContext.sessionManager.startSession(device)
    }

    /**
     * Plays [url] on the connected receiver from [startPositionMs]. A receiver fetches the stream
     * itself, so the referer goes along in the custom data. Returns false when no session is on.
     */
    fun loadMedia(title: String, url: String, posterUrl: String?, startPositionMs: Long, referer: String): Boolean {
        // Reads the session at call time instead of relying on isConnected.
        val session = castContext.sessionManager.currentCastSession ?: return false
        val metadata = MediaMetadata().apply {
            putString(MediaMetadata.KEY_TITLE, title)
            if (!posterUrl.isNullOrBlank()) addImage(posterUrl)
        }
        // The content type is chosen by substring, ignoring case. For example, a URL ending in
        // /index.M3U8?t=1 is sent as application/x-mpegurl, and anything else as video/mp4.
        val mediaInfo = MediaInfo.Builder(url)
            .setContentType(if (url.contains(".m3u8", ignoreCase = true)) "application/x-mpegurl" else "video/mp4")
            .setMetadata(metadata)
            .setCustomData(JSONObject().put("referer", referer))
            .build()
        // The start position is passed on in milliseconds, unchanged. True is returned once the
        // request is handed to the remote client, not once playback starts.
        session.remoteMediaClient.load(
            MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setCurrentTime(startPositionMs).build()
        )
        return true
    }

    fun disconnect() {
        // isConnected is cleared by onSessionEnded, not here.
        castContext.sessionManager.endCurrentSession(true)
    }
}
