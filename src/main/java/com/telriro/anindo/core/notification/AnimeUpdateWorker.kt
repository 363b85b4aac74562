/*
 * Runs as a background job that fetches the ongoing list from the first provider that returns one,
 * compares it with a cache kept in shared preferences, and posts notifications for new episodes or
 * newly listed series. The companion object sets up the channel and posts each notification, and
 * doWork calls it once per detected change. The cache maps each trimmed title to its last-seen
 * status text and also keeps a set of seen titles. At most five notifications are sent per run,
 * and the updated cache is saved at the end.
 */
package com.telriro.anindo.core.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.MainActivity
import com.telriro.anindo.R
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.provider.ProviderRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AnimeUpdateWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val CHANNEL_ID = "anime_updates_channel"
        /**
         * Computed on every access from the flavor, so each flavor keeps its own separate cache
         * file.
         */
        private val PREFS_NAME: String
            get() = "${AppBranding.flavor}_anime_notify_cache"
        private const val KEY_SEEN_TITLES = "seen_titles"
        /**
         * The stored value is the trimmed status string, which the worker uses as its episode
         * marker.
         */
        private const val KEY_SEEN_EPISODES = "seen_episodes" // JSONObject: { "animeTitle" -> "lastEpisode" }

        fun createNotificationChannel(context: Context) {
            // Channels only exist from API 26; on older versions this is skipped and
            // NotificationCompat ignores the channel ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Pembaruan ${AppBranding.contentUnit} & Episode",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Notifikasi rilis ${AppBranding.contentUnit.lowercase()} baru dan episode terbaru"
                    enableVibration(true)
                }
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creating an existing channel again only updates its name and description, so
                // calling this before every notification does not reset importance the user
                // changed.
                manager.createNotificationChannel(channel)
            }
        }

        fun sendNotification(context: Context, id: Int, title: String, message: String) {
            createNotificationChannel(context)

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // Using the notification id as the request code gives each id its own PendingIntent;
            // FLAG_IMMUTABLE is required from API 31.
            val pendingIntent = PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting with an id already shown replaces that notification, so a newer episode for
            // the same title replaces the older alert.
            manager.notify(id, builder.build())
        }

        fun sendTestNotification(context: Context) {
            // A fixed id makes repeated test notifications replace one another.
            sendNotification(context, 999999, AppBranding.notifyTestTitle, "Notifikasi ${AppBranding.contentUnit.lowercase()} & episode baru aktif! Anda akan mendapatkan info rilis terbaru.")
        }
    }

    /**
     * Runs on the IO dispatcher because it does network, database and preference work; any
     * exception not caught inside leads to Result.retry().
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val settings = AnindoApp.getInstance().settingsManager
            val notifyEpisodes = settings.notifyNewEpisodes.value
            val notifyNew = settings.notifyNewAnime.value

            // With both toggles off, nothing is fetched and the cache is left as it was.
            if (!notifyEpisodes && !notifyNew) {
                return@withContext Result.success()
            }

            // Urutan fallback provider: otakudesu -> samehadaku -> nontonanime
            val animeList = try {
                // An empty result moves on to the next provider, but the last one is not filtered;
                // an exception from any provider ends the whole chain with an empty list.
                ProviderRegistry.get("otakudesu")?.getOngoing()?.takeIf { it.isNotEmpty() }
                    ?: ProviderRegistry.get("samehadaku")?.getOngoing()?.takeIf { it.isNotEmpty() }
                    ?: ProviderRegistry.get("nontonanime")?.getOngoing()
                    ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }

            // An empty list counts as success and leaves the cache untouched.
            if (animeList.isEmpty()) {
                return@withContext Result.success()
            }

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val seenTitlesStr = prefs.getString(KEY_SEEN_TITLES, null)
            val seenEpisodesStr = prefs.getString(KEY_SEEN_EPISODES, null)

            val seenTitles = mutableSetOf<String>()
            val seenEpisodesMap = mutableMapOf<String, String>()

            // Malformed JSON is ignored and leaves the set empty; if both entries fail to parse,
            // the run is treated as a first run.
            if (seenTitlesStr != null) {
                try {
                    val jsonArray = JSONArray(seenTitlesStr)
                    for (i in 0 until jsonArray.length()) {
                        seenTitles.add(jsonArray.getString(i))
                    }
                } catch (e: Exception) {
                }
            }

            if (seenEpisodesStr != null) {
                try {
                    val jsonObject = JSONObject(seenEpisodesStr)
                    val keys = jsonObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        seenEpisodesMap[key] = jsonObject.optString(key, "")
                    }
                } catch (e: Exception) {
                }
            }

            // On a first run nothing is sent: every listed title is only recorded.
            val isFirstRun = seenTitles.isEmpty() && seenEpisodesMap.isEmpty()
            var notificationsSentCount = 0

            // Ambil daftar bookmark untuk deteksi anime mengikuti
            val bookmarks = try {
                AnindoApp.getInstance().database.animeDao().getBookmarkedAnimeList()
            } catch (e: Exception) {
                emptyList()
            }
            // Trimmed and lowercased so bookmark matching ignores case and surrounding spaces.
            val bookmarkedTitles = bookmarks.map { it.title.trim().lowercase() }.toSet()

            for (anime in animeList) {
                val title = anime.title.trim()
                // A missing status becomes "Ongoing", and that string is compared between runs as
                // the episode marker.
                val status = anime.status ?: "Ongoing"

                val lastEp = status.trim()
                val previousLastEp = seenEpisodesMap[title]

                val isBookmarked = title.lowercase() in bookmarkedTitles

                if (isFirstRun) {
                    // Pertama kali jalan, masukkan semua ke seen map agar tidak spam
                    seenTitles.add(title)
                    seenEpisodesMap[title] = lastEp
                } else {
                    // Cek apakah episode baru dirilis
                    if (previousLastEp != null && previousLastEp != lastEp) {
                        if (notifyEpisodes) {
                            val prefix = if (isBookmarked) "⭐ Episode Baru: " else "Episode Baru: "
                            val epTitle = "$prefix$title"
                            val epMessage = AppBranding.notifyReleaseBody(lastEp)
                            sendNotification(context, title.hashCode(), epTitle, epMessage)
                            notificationsSentCount++
                        }
                    }
                    // Cek apakah ada seri baru masuk listing
                    else if (previousLastEp == null && !seenTitles.contains(title)) {
                        if (notifyNew) {
                            val seriesTitle = "Anime Baru Rilis"
                            val seriesMessage = "$title ($lastEp) kini tayang!"
                            sendNotification(context, title.hashCode(), seriesTitle, seriesMessage)
                            notificationsSentCount++
                        }
                    }
                    // Update cache
                    seenTitles.add(title)
                    seenEpisodesMap[title] = lastEp
                }

                // After the fifth notification the loop stops, so the remaining titles are not
                // cached this run and are compared again next time.
                if (notificationsSentCount >= 5) break // Hindari spam berlebihan ke user
            }

            // Simpan cache terbaru
            val updatedTitlesArray = JSONArray(seenTitles)
            val updatedEpisodesObject = JSONObject(seenEpisodesMap)

            // apply() writes in the background, so the result is returned without waiting for the
            // disk write.
            prefs.edit()
                .putString(KEY_SEEN_TITLES, updatedTitlesArray.toString())
                .putString(KEY_SEEN_EPISODES, updatedEpisodesObject.toString())
                .apply()

            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
