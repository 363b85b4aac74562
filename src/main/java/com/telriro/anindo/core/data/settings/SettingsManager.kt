/*
 * Keeps every user setting in one SharedPreferences file and mirrors each one as an in-memory
 * StateFlow. Each property registers through pref while the class initialises: pref reads the
 * stored value and records the default and the flow under that key. Every public setter goes
 * through put, which writes the preference and then updates the matching flow, so collectors see
 * the change at once. A setter's key must match the key given to pref, because put finds the flow
 * by key. resetToDefaults replays the recorded defaults through put.
 */
package com.telriro.anindo.core.data.settings

import android.content.Context
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.repository.SupporterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The user's settings, kept in SharedPreferences. Each setting is a StateFlow that screens
 * collect; its setter stores the value and updates the flow at once.
 */
class SettingsManager(context: Context) {

    /**
     * The file name includes AppBranding.flavor, so builds with different values read separate
     * files.
     */
    private val prefs = context.getSharedPreferences("${AppBranding.flavor}_settings", Context.MODE_PRIVATE)
    /**
     * pref fills this with each key's default. Since mutableMapOf keeps insertion order,
     * resetToDefaults visits keys in declaration order.
     */
    private val defaults = mutableMapOf<String, Any>()
    /**
     * These three fields must stay above the settings below. Properties initialise from top to
     * bottom, and every pref call uses all three. put uses getValue here, so a key that no pref
     * call registered throws NoSuchElementException.
     */
    private val flows = mutableMapOf<String, MutableStateFlow<Any>>()

    // Tampilan
    val appTheme = pref("appTheme", "amoled")
    val dynamicColor = pref("dynamicColor", false)
    /** 2, 3 or 4 columns; any other value (0 by default) means adaptive. */
    val gridColumns = pref("gridColumns", 0)

    // Pemutar
    val defaultQuality = pref("defaultQuality", "Auto")
    /** 0 fit, 1 zoom, 2 stretch. */
    val defaultResizeMode = pref("defaultResizeMode", 0)
    /**
     * The default is stored as a Float, so it must be written 1f. A Double default would reach the
     * unsupported-type error in pref.
     */
    val defaultPlaybackSpeed = pref("defaultPlaybackSpeed", 1f)
    val seekIntervalSeconds = pref("seekIntervalSeconds", 10)
    val isGestureControlsEnabled = pref("isGestureControlsEnabled", true)
    val isKeepScreenAwake = pref("isKeepScreenAwake", true)
    val isAutoPauseScreenOff = pref("isAutoPauseScreenOff", true)
    val isAutoNextEpisode = pref("isAutoNextEpisode", true)
    val isAutoPipEnabled = pref("isAutoPipEnabled", true)
    val warnOnCellular = pref("warnOnCellular", true)
    val skipOpSeconds = pref("skipOpSeconds", 85)
    val skipEdSeconds = pref("skipEdSeconds", 85)

    // Unduhan dan notifikasi
    val downloadLocation = pref("downloadLocation", AppBranding.downloadFolder)
    val downloadWifiOnly = pref("downloadWifiOnly", false)
    val notifyDownloadComplete = pref("notifyDownloadComplete", true)
    val notifyNewEpisodes = pref("notifyNewEpisodes", true)
    val notifyNewAnime = pref("notifyNewAnime", true)
    val animeCheckIntervalHours = pref("animeCheckIntervalHours", 3)

    // Sumber dan jaringan
    val defaultProvider = pref("defaultProvider", "otakudesu")
    /** "google", "cloudflare" or "system" (no DNS-over-HTTPS). */
    val dohProvider = pref("dohProvider", "cloudflare")
    /** The supporters API. */
    val trakteerApiUrl = pref("trakteerApiUrl", SupporterRepository.DEFAULT_API_URL)

    // AniList / MyAnimeList
    val anilistToken = pref("anilistToken", "")
    /**
     * Tokens and usernames are written in pairs by setAnilistAuth and setMalAuth.
     */
    val anilistUsername = pref("anilistUsername", "")
    val malToken = pref("malToken", "")
    val malUsername = pref("malUsername", "")
    val isAutoScrobbleEnabled = pref("isAutoScrobbleEnabled", true)

    /**
     * Base URL of the local stand-in server, e.g. "http://127.0.0.1:8080"; "" (off) by default.
     * When set, NetworkClient sends every request to it instead of the host the code names.
     */
    val hostOverride = pref(HOST_OVERRIDE, "")

    /**
     * Each setter is a thin wrapper over put that uses the same key literal as its pref call. A
     * mismatch between the two would make put throw.
     */
    fun setAppTheme(value: String) = put("appTheme", value)
    fun setDynamicColor(value: Boolean) = put("dynamicColor", value)
    fun setGridColumns(value: Int) = put("gridColumns", value)
    fun setDefaultQuality(value: String) = put("defaultQuality", value)
    fun setDefaultResizeMode(value: Int) = put("defaultResizeMode", value)
    fun setDefaultPlaybackSpeed(value: Float) = put("defaultPlaybackSpeed", value)
    fun setSeekInterval(value: Int) = put("seekIntervalSeconds", value)
    fun setGestureControls(value: Boolean) = put("isGestureControlsEnabled", value)
    fun setKeepScreenAwake(value: Boolean) = put("isKeepScreenAwake", value)
    fun setAutoPauseScreenOff(value: Boolean) = put("isAutoPauseScreenOff", value)
    fun setAutoNextEpisode(value: Boolean) = put("isAutoNextEpisode", value)
    fun setAutoPipEnabled(value: Boolean) = put("isAutoPipEnabled", value)
    fun setWarnOnCellular(value: Boolean) = put("warnOnCellular", value)
    fun setSkipOpSeconds(value: Int) = put("skipOpSeconds", value)
    fun setSkipEdSeconds(value: Int) = put("skipEdSeconds", value)
    fun setDownloadLocation(value: String) = put("downloadLocation", value)
    fun setDownloadWifiOnly(value: Boolean) = put("downloadWifiOnly", value)
    fun setNotifyDownloadComplete(value: Boolean) = put("notifyDownloadComplete", value)
    fun setNotifyNewEpisodes(value: Boolean) = put("notifyNewEpisodes", value)
    fun setNotifyNewAnime(value: Boolean) = put("notifyNewAnime", value)
    fun setAnimeCheckIntervalHours(value: Int) = put("animeCheckIntervalHours", value)
    fun setDefaultProvider(value: String) = put("defaultProvider", value)
    fun setDohProvider(value: String) = put("dohProvider", value)
    /**
     * Uses the HOST_OVERRIDE constant, the same one the property uses, so the key cannot drift
     * between them.
     */
    fun setHostOverride(value: String) = put(HOST_OVERRIDE, value)

    /**
     * These are two separate put calls, each updating its own flow. A collector may see the new
     * token before the new username arrives.
     */
    fun setAnilistAuth(token: String, username: String) {
        put("anilistToken", token)
        put("anilistUsername", username)
    }

    /**
     * Passing empty strings writes "" to both, which matches their defaults.
     */
    fun setMalAuth(token: String, username: String) {
        put("malToken", token)
        put("malUsername", username)
    }

    /** Restores every setting to its default; the host override stays, as it is not a user setting. */
    fun resetToDefaults() {
        // Going through put updates each flow, so collectors see the defaults immediately, not
        // only after a restart.
        defaults.forEach { (key, default) -> if (key != HOST_OVERRIDE) put(key, default) }
    }

    /**
     * Registers one setting by reading its stored value, recording the default and creating the
     * flow, all under key. It is called only from property initialisers, once per key.
     */
    private fun <T : Any> pref(key: String, default: T): StateFlow<T> {
        // The default's runtime type picks the SharedPreferences getter. If a value of another
        // type is stored under the same key, that getter throws ClassCastException. getString
        // returns null only for a stored null, and the elvis then gives the default.
        val stored: Any = when (default) {
            is String -> prefs.getString(key, default) ?: default
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> error("Unsupported setting type for $key")
        }
        defaults[key] = default
        val flow = MutableStateFlow(stored)
        flows[key] = flow
        // The flow is typed Any but only ever holds a T. The initial value comes from the getter
        // matching the default's type, and each setter's parameter has that same type.
        @Suppress("UNCHECKED_CAST")
        return flow as StateFlow<T>
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * later read sees the value even before it reaches disk.
     */
    private fun put(key: String, value: Any) {
        prefs.edit().apply {
            // Only the four supported types are written. A value of any other type leaves the
            // preferences untouched.
            when (value) {
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Float -> putFloat(key, value)
            }
        }.apply()
        // The flow is set after the write, so a collector that reacts by reading prefs gets the
        // new value.
        flows.getValue(key).value = value
    }

    private companion object {
        /**
         * Used by both the property and its setter, and compared in resetToDefaults to leave the
         * override unchanged.
         */
        const val HOST_OVERRIDE = "hostOverride"
    }
}
