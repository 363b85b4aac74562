/*
 * Builds the app's shared objects once per process and exposes them through the application
 * object. onCreate stores the instance first. It then creates the database, the repository on top
 * of it, and the download, settings and supporter objects. After that it schedules update checks
 * from the stored settings and starts casting. Reading any lateinit property before onCreate has
 * run throws. The class also gives Coil an image loader that reuses the shared network client, and
 * gives WorkManager the configuration it reads on first use.
 */
package com.telriro.anindo

import android.app.Application
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.telriro.anindo.core.cast.CastManager
import com.telriro.anindo.core.data.local.AppDatabase
import com.telriro.anindo.core.data.repository.AnimeRepository
import com.telriro.anindo.core.data.repository.SupporterRepository
import com.telriro.anindo.core.data.settings.SettingsManager
import com.telriro.anindo.core.download.AppDownloadManager
import com.telriro.anindo.core.network.NetworkClient
import com.telriro.anindo.core.notification.AnimeUpdateScheduler

class AnindoApp : Application(), ImageLoaderFactory, Configuration.Provider {

    lateinit var database: AppDatabase
        private set

    lateinit var repository: AnimeRepository
        private set

    lateinit var downloadManager: AppDownloadManager
        private set

    lateinit var settingsManager: SettingsManager
        private set

    lateinit var supporterRepository: SupporterRepository
        private set

    companion object {
        lateinit var instance: AnindoApp
            private set

        // Callers write AnindoApp.getInstance(); the JVM name keeps clear of the property's getter.
        @JvmName("requireInstance")
        fun getInstance(): AnindoApp = instance
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before everything else, so instance can be read while the later initializations
        // run.
        instance = this

        database = AppDatabase.getInstance(this)
        // The repository is built from the database, so the database line must stay above it.
        repository = AnimeRepository(database)
        downloadManager = AppDownloadManager(this)
        settingsManager = SettingsManager(this)
        supporterRepository = SupporterRepository(this)

        // Schedule anime update checks according to the current notification settings
        val enabled = settingsManager.notifyNewEpisodes.value || settingsManager.notifyNewAnime.value
        // One flag covers both toggles, so notifyNewEpisodes false with notifyNewAnime true still
        // schedules checks; the interval is read once here, at startup.
        AnimeUpdateScheduler.scheduleOrUpdate(this, enabled, settingsManager.animeCheckIntervalHours.value)

        CastManager.init(this)
    }

    /** WorkManager starts on its first use with this configuration (on-demand initialization). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Coil calls this to build the app-wide loader, which reuses NetworkClient's OkHttp client, so
     * image requests go through the same client as other network calls.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient { NetworkClient.client }
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25) // Use up to 25% of app memory
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.05) // Cap at 5% of device storage
                    .build()
            }
            .respectCacheHeaders(false) // Ignore HTTP cache headers
            .crossfade(true)
            .build()
    }
}
