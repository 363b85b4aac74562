/*
 * Lazily builds one shared Media3 SimpleCache in the app's cache directory, with
 * least-recently-used eviction and a database provider. getCache returns that instance, and
 * clearCache releases it and deletes its folder so the next getCache builds a fresh one.
 */
package com.telriro.anindo.core.player

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object PlayerCacheManager {
    /**
     * 250 × 1024 × 1024 = 262,144,000 bytes; beyond this the evictor drops the least recently used
     * cached content.
     */
    private const val MAX_CACHE_SIZE_BYTES = 250L * 1024L * 1024L // 250 MB limit
    private const val CACHE_DIR_NAME = "media3_video_cache"

    /**
     * Volatile lets the unlocked first read in getCache see an instance published by another
     * thread.
     */
    @Volatile
    private var simpleCacheInstance: SimpleCache? = null

    fun getCache(context: Context): SimpleCache {
        // The second null check inside the lock keeps two threads from opening separate
        // SimpleCache instances on the same folder.
        return simpleCacheInstance ?: synchronized(this) {
            simpleCacheInstance ?: run {
                val cacheFolder = File(context.cacheDir, CACHE_DIR_NAME)
                if (!cacheFolder.exists()) {
                    cacheFolder.mkdirs()
                }
                val evictor = LeastRecentlyUsedCacheEvictor(MAX_CACHE_SIZE_BYTES)
                // Using the application context keeps the database provider from holding on to a
                // shorter-lived context.
                val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
                val cache = SimpleCache(cacheFolder, evictor, databaseProvider)
                simpleCacheInstance = cache
                cache
            }
        }
    }

    fun clearCache(context: Context) {
        synchronized(this) {
            try {
                // Releasing before deleting frees the cache's hold on its files, and nulling the
                // field makes the next getCache rebuild.
                simpleCacheInstance?.release()
                simpleCacheInstance = null
                val cacheFolder = File(context.cacheDir, CACHE_DIR_NAME)
                if (cacheFolder.exists()) {
                    cacheFolder.deleteRecursively()
                }
            } catch (e: Exception) {
                // Ignore gracefully
            }
        }
    }
}
