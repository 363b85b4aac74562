/*
 * Backs up the user's bookmarked anime, episode watch progress and app settings into one JSON
 * text, and restores them from such a file. createBackupJson reads both DAOs and the settings
 * manager into a root object tagged with the app flavor and format version 1. exportToFile writes
 * that text to a caller-chosen URI through the content resolver. restoreFromFile parses a file
 * back, rejects it unless its "app" tag matches, upserts each record and calls the matching
 * settings setters, then reports counts. All three suspend functions switch to Dispatchers.IO;
 * only the two file functions turn exceptions into Result failures.
 */
package com.telriro.anindo.core.data.backup

import android.content.Context
import android.net.Uri
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.local.AppDatabase
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; the database and AnindoApp.instance.settingsManager are the shared
 * state it reads and writes.
 */
object BackupManager {

    /**
     * The pattern yields a fifteen-character local timestamp with one-second resolution, so two
     * exports within the same second get the same name.
     */
    fun generateBackupFileName(): String {
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val timestamp = dateFormat.format(Date())
        return "${AppBranding.backupPrefix}_$timestamp.json"
    }

    /**
     * The database default is resolved at each call, so a caller can pass another instance.
     * Exceptions from the DAOs or JSON building are not caught here and reach the caller.
     */
    suspend fun createBackupJson(database: AppDatabase = AnindoApp.instance.database): String = withContext(Dispatchers.IO) {
        val rootObj = JSONObject()
        rootObj.put("app", AppBranding.flavor)
        // restoreFromFile checks only the "app" tag and never reads this version number.
        rootObj.put("version", 1)
        rootObj.put("exportedAt", System.currentTimeMillis())

        // Serialize Bookmarks
        val bookmarksDao = database.animeDao()
        // This is a one-shot list, so the backup is a snapshot of whatever rows the query returns
        // at this moment.
        val bookmarksList = bookmarksDao.getBookmarkedAnimeList()
        val bookmarksArr = JSONArray()
        bookmarksList.forEach { anime ->
            val obj = JSONObject()
            obj.put("id", anime.id)
            obj.put("title", anime.title)
            obj.put("posterUrl", anime.posterUrl)
            obj.put("rating", anime.rating)
            obj.put("type", anime.type)
            obj.put("status", anime.status)
            obj.put("synopsis", anime.synopsis)
            obj.put("genres", anime.genres)
            obj.put("provider", anime.provider)
            obj.put("url", anime.url)
            // The flag is written so restore can keep it; restore falls back to true when the key
            // is absent.
            obj.put("isBookmarked", anime.isBookmarked)
            obj.put("lastUpdated", anime.lastUpdated)
            bookmarksArr.put(obj)
        }
        rootObj.put("bookmarks", bookmarksArr)

        // Serialize Progress History
        val progressDao = database.episodeProgressDao()
        // Restore keys each of these rows on episodeUrl, so that field must survive the round
        // trip.
        val progressList = progressDao.getAllProgressList()
        val historyArr = JSONArray()
        progressList.forEach { progress ->
            val obj = JSONObject()
            obj.put("episodeUrl", progress.episodeUrl)
            obj.put("animeId", progress.animeId)
            obj.put("animeTitle", progress.animeTitle)
            obj.put("animePosterUrl", progress.animePosterUrl)
            obj.put("episodeTitle", progress.episodeTitle)
            obj.put("episodeNumber", progress.episodeNumber)
            obj.put("playbackPositionMs", progress.playbackPositionMs)
            obj.put("durationMs", progress.durationMs)
            obj.put("isCompleted", progress.isCompleted)
            obj.put("lastWatchedAt", progress.lastWatchedAt)
            historyArr.put(obj)
        }
        rootObj.put("history", historyArr)

        // Serialize Preferences
        val sm = AnindoApp.instance.settingsManager
        val prefObj = JSONObject()
        prefObj.put("appTheme", sm.appTheme.value)
        prefObj.put("defaultQuality", sm.defaultQuality.value)
        prefObj.put("defaultResizeMode", sm.defaultResizeMode.value)
        // The Float is widened to Double for JSON, and restore narrows it back with toFloat, so
        // 1.5f round-trips as 1.5 and then 1.5f.
        prefObj.put("defaultPlaybackSpeed", sm.defaultPlaybackSpeed.value.toDouble())
        prefObj.put("seekIntervalSeconds", sm.seekIntervalSeconds.value)
        prefObj.put("isGestureControlsEnabled", sm.isGestureControlsEnabled.value)
        prefObj.put("isKeepScreenAwake", sm.isKeepScreenAwake.value)
        prefObj.put("isAutoPauseScreenOff", sm.isAutoPauseScreenOff.value)
        prefObj.put("isAutoNextEpisode", sm.isAutoNextEpisode.value)
        prefObj.put("isAutoPipEnabled", sm.isAutoPipEnabled.value)
        prefObj.put("skipOpSeconds", sm.skipOpSeconds.value)
        prefObj.put("skipEdSeconds", sm.skipEdSeconds.value)
        prefObj.put("downloadLocation", sm.downloadLocation.value)
        prefObj.put("downloadWifiOnly", sm.downloadWifiOnly.value)
        prefObj.put("notifyDownloadComplete", sm.notifyDownloadComplete.value)
        prefObj.put("defaultProvider", sm.defaultProvider.value)
        prefObj.put("dohProvider", sm.dohProvider.value)
        prefObj.put("dynamicColor", sm.dynamicColor.value)
        prefObj.put("notifyNewEpisodes", sm.notifyNewEpisodes.value)
        prefObj.put("notifyNewAnime", sm.notifyNewAnime.value)
        prefObj.put("animeCheckIntervalHours", sm.animeCheckIntervalHours.value)
        rootObj.put("preferences", prefObj)

        // Two-space indentation makes the file readable; restore strips the resulting line breaks
        // and parses the text anyway.
        return@withContext rootObj.toString(2)
    }

    /**
     * The success value is jsonString.length, a count of UTF-16 characters rather than written
     * bytes, so a title with multi-byte UTF-8 characters makes the file larger than this number.
     */
    suspend fun exportToFile(context: Context, targetUri: Uri): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val jsonString = createBackupJson()
            // openOutputStream can return null, and the Elvis branch turns that into a failure;
            // use closes the writer and the stream even when writing throws.
            context.contentResolver.openOutputStream(targetUri)?.use { outputStream ->
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(jsonString)
                    writer.flush()
                }
            } ?: return@withContext Result.failure(Exception("Tidak dapat membuka file tujuan"))

            Result.success(jsonString.length)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The database default is resolved at call time, like in createBackupJson. Bookmarks are
     * written first, then history, then settings, with no enclosing transaction, so a later
     * failure leaves earlier writes in place.
     */
    suspend fun restoreFromFile(context: Context, sourceUri: Uri, database: AppDatabase = AnindoApp.instance.database): Result<RestoreResult> = withContext(Dispatchers.IO) {
        try {
            val stringBuilder = StringBuilder()
            context.contentResolver.openInputStream(sourceUri)?.use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                    var line: String? = reader.readLine()
                    // readLine drops line terminators and the lines are joined with no separator.
                    // This is harmless for exported files because their line breaks sit only
                    // between JSON tokens.
                    while (line != null) {
                        stringBuilder.append(line)
                        line = reader.readLine()
                    }
                }
            } ?: return@withContext Result.failure(Exception("Tidak dapat membaca file cadangan"))

            val jsonString = stringBuilder.toString()
            // Malformed text throws here, before any database or settings write, and the catch
            // below turns it into a failure.
            val rootObj = JSONObject(jsonString)

            val appName = rootObj.optString("app", "")
            // The file is accepted only if its tag equals the current flavor or "anindo" in any
            // letter case, so "Anindo" passes while a missing or blank tag fails. This check runs
            // before any write.
            if (appName.isBlank() || (appName != AppBranding.flavor && !appName.equals("anindo", ignoreCase = true))) {
                return@withContext Result.failure(Exception("Format file tidak valid (Bukan file cadangan ${AppBranding.appName})"))
            }

            var bookmarksCount = 0
            // A missing section leaves its count at 0. A key whose value is not an array makes
            // getJSONArray throw, which fails the whole restore.
            if (rootObj.has("bookmarks")) {
                val bookmarksArr = rootObj.getJSONArray("bookmarks")
                for (i in 0 until bookmarksArr.length()) {
                    val obj = bookmarksArr.getJSONObject(i)
                    // Missing fields fall back to defaults, and a missing lastUpdated becomes the
                    // restore time.
                    val anime = AnimeEntity(
                        id = obj.optString("id", ""),
                        title = obj.optString("title", ""),
                        posterUrl = obj.optString("posterUrl", ""),
                        rating = obj.optString("rating", "N/A"),
                        type = obj.optString("type", "TV"),
                        status = obj.optString("status", "Unknown"),
                        synopsis = obj.optString("synopsis", ""),
                        genres = obj.optString("genres", ""),
                        provider = obj.optString("provider", "otakudesu"),
                        url = obj.optString("url", ""),
                        isBookmarked = obj.optBoolean("isBookmarked", true),
                        lastUpdated = obj.optLong("lastUpdated", System.currentTimeMillis())
                    )
                    // Entries with a blank id are skipped and not counted. Every other entry is
                    // counted once per upsert call, so duplicate ids in the file each add to the
                    // count.
                    if (anime.id.isNotBlank()) {
                        database.animeDao().upsertAnime(anime)
                        bookmarksCount++
                    }
                }
            }

            var historyCount = 0
            if (rootObj.has("history")) {
                val historyArr = rootObj.getJSONArray("history")
                for (i in 0 until historyArr.length()) {
                    val obj = historyArr.getJSONObject(i)
                    val progress = EpisodeProgressEntity(
                        episodeUrl = obj.optString("episodeUrl", ""),
                        animeId = obj.optString("animeId", ""),
                        animeTitle = obj.optString("animeTitle", ""),
                        animePosterUrl = obj.optString("animePosterUrl", ""),
                        episodeTitle = obj.optString("episodeTitle", ""),
                        episodeNumber = obj.optString("episodeNumber", ""),
                        playbackPositionMs = obj.optLong("playbackPositionMs", 0L),
                        durationMs = obj.optLong("durationMs", 0L),
                        isCompleted = obj.optBoolean("isCompleted", false),
                        lastWatchedAt = obj.optLong("lastWatchedAt", System.currentTimeMillis())
                    )
                    // As with bookmarks, a blank episodeUrl means the entry is skipped and not
                    // counted.
                    if (progress.episodeUrl.isNotBlank()) {
                        database.episodeProgressDao().upsertProgress(progress)
                        historyCount++
                    }
                }
            }

            var prefsRestored = false
            if (rootObj.has("preferences")) {
                val prefObj = rootObj.getJSONObject("preferences")
                // The flag becomes true as soon as a preferences object exists, even if it holds
                // none of the keys below.
                prefsRestored = true
                val sm = AnindoApp.instance.settingsManager

                // Each setter runs only when its key is present, so absent keys keep their current
                // values. A present key of the wrong type makes getX throw, failing the restore
                // after the database writes and any earlier setters have already taken effect.
                if (prefObj.has("appTheme")) sm.setAppTheme(prefObj.getString("appTheme"))
                if (prefObj.has("defaultQuality")) sm.setDefaultQuality(prefObj.getString("defaultQuality"))
                if (prefObj.has("defaultResizeMode")) sm.setDefaultResizeMode(prefObj.getInt("defaultResizeMode"))
                if (prefObj.has("defaultPlaybackSpeed")) sm.setDefaultPlaybackSpeed(prefObj.getDouble("defaultPlaybackSpeed").toFloat())
                if (prefObj.has("seekIntervalSeconds")) sm.setSeekInterval(prefObj.getInt("seekIntervalSeconds"))
                if (prefObj.has("isGestureControlsEnabled")) sm.setGestureControls(prefObj.getBoolean("isGestureControlsEnabled"))
                if (prefObj.has("isKeepScreenAwake")) sm.setKeepScreenAwake(prefObj.getBoolean("isKeepScreenAwake"))
                if (prefObj.has("isAutoPauseScreenOff")) sm.setAutoPauseScreenOff(prefObj.getBoolean("isAutoPauseScreenOff"))
                if (prefObj.has("isAutoNextEpisode")) sm.setAutoNextEpisode(prefObj.getBoolean("isAutoNextEpisode"))
                if (prefObj.has("isAutoPipEnabled")) sm.setAutoPipEnabled(prefObj.getBoolean("isAutoPipEnabled"))
                if (prefObj.has("skipOpSeconds")) sm.setSkipOpSeconds(prefObj.getInt("skipOpSeconds"))
                if (prefObj.has("skipEdSeconds")) sm.setSkipEdSeconds(prefObj.getInt("skipEdSeconds"))
                if (prefObj.has("downloadLocation")) sm.setDownloadLocation(prefObj.getString("downloadLocation"))
                if (prefObj.has("downloadWifiOnly")) sm.setDownloadWifiOnly(prefObj.getBoolean("downloadWifiOnly"))
                if (prefObj.has("notifyDownloadComplete")) sm.setNotifyDownloadComplete(prefObj.getBoolean("notifyDownloadComplete"))
                if (prefObj.has("defaultProvider")) sm.setDefaultProvider(prefObj.getString("defaultProvider"))
                if (prefObj.has("dohProvider")) sm.setDohProvider(prefObj.getString("dohProvider"))
                if (prefObj.has("dynamicColor")) sm.setDynamicColor(prefObj.getBoolean("dynamicColor"))
                if (prefObj.has("notifyNewEpisodes")) sm.setNotifyNewEpisodes(prefObj.getBoolean("notifyNewEpisodes"))
                if (prefObj.has("notifyNewAnime")) sm.setNotifyNewAnime(prefObj.getBoolean("notifyNewAnime"))
                if (prefObj.has("animeCheckIntervalHours")) sm.setAnimeCheckIntervalHours(prefObj.getInt("animeCheckIntervalHours"))
            }

            // The arguments are positional: bookmark count, history count, then whether a
            // preferences section was found.
            Result.success(
                RestoreResult(
                    bookmarksCount,
                    historyCount,
                    prefsRestored
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
