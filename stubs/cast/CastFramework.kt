// Stand-in (stubs/) for the Google Cast SDK (the Cast framework and the route discovery it brings), which is not
// served here: only the members that core/cast/CastManager calls. Discovery finds one simulated receiver, on this
// process alone; a session on it takes media loads and the receiver keeps each one (stream URL, content type, title,
// poster, start position, custom data such as the referer), so a run or a test can see what the TV was told to play.
package com.google.android.gms.cast.framework

import android.content.Context
import org.json.JSONObject

/** A receiver on the network, as discovery reports it. */
class CastDevice(val deviceId: String, val friendlyName: String)

/** The one receiver that discovery finds here; it records every load it is sent. */
object SimulatedReceiver {
    val device = CastDevice("simulated-receiver", "TV Ruang Tamu (simulasi)")
    val loaded = mutableListOf<MediaLoadRequestData>()
}

class MediaMetadata {
    private val strings = mutableMapOf<String, String>()
    val images = mutableListOf<String>()

    fun putString(key: String, value: String) { strings[key] = value }
    fun getString(key: String): String? = strings[key]
    fun addImage(url: String) { images += url }

    companion object {
        const val KEY_TITLE = "title"
    }
}

class MediaInfo(val contentUrl: String, val contentType: String, val metadata: MediaMetadata?, val customData: JSONObject?) {
    class Builder(private val contentUrl: String) {
        private var contentType = ""
        private var metadata: MediaMetadata? = null
        private var customData: JSONObject? = null

        fun setContentType(value: String) = apply { contentType = value }
        fun setMetadata(value: MediaMetadata) = apply { metadata = value }
        fun setCustomData(value: JSONObject) = apply { customData = value }
        fun build() = MediaInfo(contentUrl, contentType, metadata, customData)
    }
}

class MediaLoadRequestData(val mediaInfo: MediaInfo?, val currentTime: Long) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var currentTime = 0L

        fun setMediaInfo(value: MediaInfo) = apply { mediaInfo = value }
        fun setCurrentTime(value: Long) = apply { currentTime = value }
        fun build() = MediaLoadRequestData(mediaInfo, currentTime)
    }
}

/** Sends media commands to the session's receiver. */
class RemoteMediaClient(private val device: CastDevice) {
    /**
     * Returns nothing and records the request only when the session's device is the simulated
     * receiver; the Cast SDK's load sends the request to the receiver and returns a PendingResult.
     */
    fun load(request: MediaLoadRequestData) {
        if (device === SimulatedReceiver.device) SimulatedReceiver.loaded += request
    }
}

class CastSession(val castDevice: CastDevice) {
    val remoteMediaClient = RemoteMediaClient(castDevice)
}

interface SessionManagerListener {
    fun onSessionStarted(session: CastSession, sessionId: String)
    fun onSessionEnded(session: CastSession, error: Int)
}

class SessionManager {
    private val listeners = mutableListOf<SessionManagerListener>()

    var currentCastSession: CastSession? = null
        private set

    fun addSessionManagerListener(listener: SessionManagerListener) { listeners += listener }

    /** Connects to [device], ending any session that is on (the SDK does this on a route choice). */
    fun startSession(device: CastDevice) {
        endCurrentSession(true)
        val session = CastSession(device)
        currentCastSession = session
        listeners.forEach { it.onSessionStarted(session, device.deviceId) }
    }

    /**
     * stopCasting is ignored, and listeners hear onSessionEnded at once with error 0; in the Cast
     * SDK that flag decides whether the receiver app is stopped as well.
     */
    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        currentCastSession = null
        listeners.forEach { it.onSessionEnded(session, 0) }
    }
}

class CastContext private constructor() {
    val sessionManager = SessionManager()

    /** The receivers discovery has found. */
    val discoveredDevices: List<CastDevice> get() = listOf(SimulatedReceiver.device)

    companion object {
        private var instance: CastContext? = null

        fun getSharedInstance(context: Context): CastContext = instance ?: CastContext().also { instance = it }
    }
}
