/*
 * Holds the settings screen's state and actions. Stored settings are SettingsManager's StateFlows
 * exposed again, and most setters just forward to the manager; the release-notification setters
 * and reset also reschedule the background release check. Longer work runs in viewModelScope:
 * cache clearing on the IO dispatcher, the update check with its call on IO, and route sync
 * through syncRoutingServers. Each busy flag or message is set around that work for the screen to
 * show.
 */
package com.telriro.anindo.ui.screens.settings

import android.content.Context
import android.text.format.Formatter
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.annotation.ExperimentalCoilApi
import coil.imageLoader
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.settings.SettingsManager
import com.telriro.anindo.core.notification.AnimeUpdateScheduler
import com.telriro.anindo.core.notification.AnimeUpdateWorker
import com.telriro.anindo.core.player.PlayerCacheManager
import com.telriro.anindo.core.util.UpdateChecker
import com.telriro.anindo.core.util.UpdateInfo
import com.telriro.anindo.syncRoutingServers
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings screen's state: every setting as SettingsManager's flow, each setter writing
 * through it, and the actions of the rows (cache, history, reset, release check, route sync,
 * app update).
 */
class SettingsViewModel : ViewModel() {

    /**
     * The application object is taken when the view model is created. app also serves as the
     * Context for scheduling, for the cache folder and for size formatting.
     */
    private val app: AnindoApp = AnindoApp.instance
    private val settings: SettingsManager = app.settingsManager

    /**
     * Each of these is assigned once from SettingsManager. The screen collects them with
     * collectAsState and no initial value, which only StateFlow supports, and sees each setter's
     * write through them.
     */
    val defaultQuality = settings.defaultQuality
    val defaultResizeMode = settings.defaultResizeMode
    val defaultPlaybackSpeed = settings.defaultPlaybackSpeed
    val seekIntervalSeconds = settings.seekIntervalSeconds
    val isGestureControlsEnabled = settings.isGestureControlsEnabled
    val isKeepScreenAwake = settings.isKeepScreenAwake
    val isAutoPauseScreenOff = settings.isAutoPauseScreenOff
    val isAutoNextEpisode = settings.isAutoNextEpisode
    val isAutoPipEnabled = settings.isAutoPipEnabled
    val warnOnCellular = settings.warnOnCellular
    val downloadLocation = settings.downloadLocation
    val downloadWifiOnly = settings.downloadWifiOnly
    val notifyDownloadComplete = settings.notifyDownloadComplete
    val notifyNewEpisodes = settings.notifyNewEpisodes
    val notifyNewAnime = settings.notifyNewAnime
    val animeCheckIntervalHours = settings.animeCheckIntervalHours
    val defaultProvider = settings.defaultProvider
    val dohProvider = settings.dohProvider
    val appTheme = settings.appTheme
    val dynamicColor = settings.dynamicColor
    val gridColumns = settings.gridColumns
    val anilistUsername = settings.anilistUsername
    val malUsername = settings.malUsername

    /** The image and video caches' size on disk, e.g. "12 MB". */
    private val _cacheSize = MutableStateFlow(cacheSizeText())
    /**
     * The size is measured when the view model is created and again after clearCache. It does not
     * follow other writes to the cache folders.
     */
    val cacheSize: StateFlow<String> = _cacheSize.asStateFlow()

    /**
     * These are the busy flags for route sync and the update check. Each is true from the start of
     * its action until the work ends, so the rows can show progress.
     */
    private val _isCheckingOta = MutableStateFlow(false)
    val isCheckingOta: StateFlow<Boolean> = _isCheckingOta.asStateFlow()

    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()

    /** The route sync's report, shown in a dialog until cleared (the drawer's report functions write it). */
    val otaMessage = mutableStateOf<String?>(null)

    /** The update check's result; it holds "Versi baru" when [updateInfo] offers a newer release. */
    private val _updateMessage = MutableStateFlow<String?>(null)
    val updateMessage: StateFlow<String?> = _updateMessage.asStateFlow()
    /**
     * updateInfo is set only by checkForAppUpdates and only to a release with hasUpdate. The
     * screen reads it when the message's button is pressed to open the install dialog.
     */
    var updateInfo: UpdateInfo? = null
        private set

    fun setDefaultQuality(value: String) = settings.setDefaultQuality(value)
    fun setDefaultResizeMode(value: Int) = settings.setDefaultResizeMode(value)
    fun setDefaultPlaybackSpeed(value: Float) = settings.setDefaultPlaybackSpeed(value)
    fun setSeekInterval(value: Int) = settings.setSeekInterval(value)
    fun setGestureControls(value: Boolean) = settings.setGestureControls(value)
    fun setKeepScreenAwake(value: Boolean) = settings.setKeepScreenAwake(value)
    fun setAutoPauseScreenOff(value: Boolean) = settings.setAutoPauseScreenOff(value)
    fun setAutoNextEpisode(value: Boolean) = settings.setAutoNextEpisode(value)
    fun setAutoPipEnabled(value: Boolean) = settings.setAutoPipEnabled(value)
    fun setWarnOnCellular(value: Boolean) = settings.setWarnOnCellular(value)
    fun setDownloadLocation(value: String) = settings.setDownloadLocation(value)
    fun setDownloadWifiOnly(value: Boolean) = settings.setDownloadWifiOnly(value)
    fun setNotifyDownloadComplete(value: Boolean) = settings.setNotifyDownloadComplete(value)
    fun setDefaultProvider(value: String) = settings.setDefaultProvider(value)
    fun setDohProvider(value: String) = settings.setDohProvider(value)
    fun setAppTheme(value: String) = settings.setAppTheme(value)
    fun setDynamicColor(value: Boolean) = settings.setDynamicColor(value)
    fun setGridColumns(value: Int) = settings.setGridColumns(value)

    /**
     * rescheduleUpdateCheck reads both toggles and the interval back from settings, so it runs
     * after the write.
     */
    fun setNotifyNewEpisodes(value: Boolean) {
        settings.setNotifyNewEpisodes(value)
        rescheduleUpdateCheck()
    }

    fun setNotifyNewAnime(value: Boolean) {
        settings.setNotifyNewAnime(value)
        rescheduleUpdateCheck()
    }

    fun setAnimeCheckIntervalHours(value: Int) {
        settings.setAnimeCheckIntervalHours(value)
        rescheduleUpdateCheck()
    }

    /** Schedules the release check as the settings now stand, as AnindoApp does at start; off when both toggles are. */
    fun rescheduleUpdateCheck() {
        // For example, new episodes off, new anime on and an interval of 6 give
        // scheduleOrUpdate(app, true, 6); both toggles off give false.
        AnimeUpdateScheduler.scheduleOrUpdate(
            app,
            settings.notifyNewEpisodes.value || settings.notifyNewAnime.value,
            settings.animeCheckIntervalHours.value
        )
    }

    fun sendTestNotification(context: Context) = AnimeUpdateWorker.sendTestNotification(context)

    /** Empties Coil's image caches and the player's video cache, then shows the new size. */
    @OptIn(ExperimentalCoilApi::class)
    fun clearCache(context: Context) {
        // This runs on the IO dispatcher because the disk and video caches are cleared on disk and
        // the size is measured by walking the folders.
        viewModelScope.launch(Dispatchers.IO) {
            context.imageLoader.memoryCache?.clear()
            context.imageLoader.diskCache?.clear()
            PlayerCacheManager.clearCache(context)
            _cacheSize.value = cacheSizeText()
        }
    }

    fun clearHistory() {
        viewModelScope.launch { app.repository.clearHistory() }
    }

    fun resetToDefaults() {
        // The check is rescheduled from whatever values the reset leaves.
        settings.resetToDefaults()
        rescheduleUpdateCheck()
    }

    /** Asks the update server for a newer release; the result lands in [updateMessage]. */
    fun checkForAppUpdates() {
        // The busy flag goes up and the previous release is forgotten before the coroutine starts,
        // so a press during the check offers nothing old.
        _isCheckingUpdate.value = true
        updateInfo = null
        viewModelScope.launch {
            // A failed check reads as no update, as UpdateChecker reports it.
            val info = withContext(Dispatchers.IO) { UpdateChecker.check() }
            // Only a release newer than this build is kept. The message is set after updateInfo,
            // so when the dialog appears its button already sees the matching release.
            updateInfo = info.takeIf { it.hasUpdate }
            // trim drops blank trailing text. For example, with empty release notes the message
            // ends at the release title instead of two blank lines.
            _updateMessage.value = if (info.hasUpdate) "Versi baru ${info.latestTag} tersedia: ${info.releaseTitle}\n\n${info.releaseNotes}".trim()
                else "${AppBranding.appName} sudah versi terbaru (${UpdateChecker.CURRENT_VERSION_TAG})!"
            _isCheckingUpdate.value = false
        }
    }

    fun dismissUpdateMessage() {
        _updateMessage.value = null
    }

    /** The drawer's route sync: every provider's domain re-resolved, then the scraper rules re-read. */
    fun checkOtaRules() {
        // The flag is raised before launching so the spinner shows at once, and it is lowered
        // after syncRoutingServers returns. The report goes into otaMessage for the screen's
        // dialog.
        _isCheckingOta.value = true
        viewModelScope.launch {
            syncRoutingServers(otaMessage)
            _isCheckingOta.value = false
        }
    }

    private fun cacheSizeText(): String {
        // Sums the sizes of all files under the two cache folders inside app.cacheDir. A missing
        // folder adds 0 because only entries that are files count; for example, files of 100, 200
        // and 300 bytes sum to 600.
        val bytes = listOf("image_cache", "media3_video_cache")
            .sumOf { dir -> File(app.cacheDir, dir).walkBottomUp().filter { it.isFile }.sumOf { it.length() } }
        return Formatter.formatShortFileSize(app, bytes)
    }
}
