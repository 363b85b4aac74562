/*
 * Checks AniList and MyAnimeList access tokens and reports watched-episode progress to both
 * services. Token checks call each service's current-user endpoint and, only when a non-blank name
 * comes back, store the token and name through the app's settings manager. scrobbleEpisode later
 * reads those stored tokens and the auto-scrobble flag, derives an episode number and a cleaned
 * search title, then searches for the anime and writes progress for each service that has a token.
 * Every call is a blocking OkHttp execute run on Dispatchers.IO; verification errors come back as
 * Result.failure, while scrobble errors are only logged.
 */
package com.telriro.anindo.core.tracking

import android.util.Log
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.network.NetworkClient
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object SyncManager {
    private const val TAG = "AnindoSync"

    private const val ANILIST_GRAPHQL_URL = "https://graphql.anilist.co"
    private const val MAL_API_BASE = "https://api.myanimelist.net/v2"

    /**
     * Sends a GraphQL Viewer query with the token as a Bearer header. A blank token fails before
     * any request, a non-2xx reply fails with its HTTP code, and parse or network exceptions are
     * caught and returned as failure instead of thrown.
     */
    suspend fun verifyAndSaveAniListToken(token: String): Result<String> = withContext(Dispatchers.IO) {
        val trimmed = token.trim()
        if (trimmed.isBlank()) return@withContext Result.failure(Exception("Token AniList tidak boleh kosong"))

        try {
            val query = JSONObject()
            query.put("query", "query { Viewer { id name } }")

            val requestBody = query.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(ANILIST_GRAPHQL_URL)
                .post(requestBody)
                .header("Authorization", "Bearer $trimmed")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .build()

            NetworkClient.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // An absent body becomes "", and JSONObject("") throws, so that case ends in
                    // the catch below as a failure.
                    val body = response.body?.string() ?: ""
                    val json = JSONObject(body)
                    val viewer = json.optJSONObject("data")?.optJSONObject("Viewer")
                    val name = viewer?.optString("name")

                    // Settings are written only on this path, so a token whose reply carries no
                    // viewer name is never saved.
                    if (!name.isNullOrBlank()) {
                        AnindoApp.instance.settingsManager.setAnilistAuth(trimmed, name)
                        return@withContext Result.success(name)
                    } else {
                        return@withContext Result.failure(Exception("Akun tidak ditemukan pada respon AniList"))
                    }
                } else {
                    return@withContext Result.failure(Exception("Gagal validasi token (HTTP ${response.code})"))
                }
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    suspend fun verifyAndSaveMalToken(token: String): Result<String> = withContext(Dispatchers.IO) {
        val trimmed = token.trim()
        if (trimmed.isBlank()) return@withContext Result.failure(Exception("Token MyAnimeList tidak boleh kosong"))

        try {
            val request = Request.Builder()
                .url("$MAL_API_BASE/users/@me")
                .get()
                .header("Authorization", "Bearer $trimmed")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .build()

            NetworkClient.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    val json = JSONObject(body)
                    // optString yields "" for a missing key, so a reply without a name falls into
                    // the blank-name failure branch.
                    val name = json.optString("name")

                    if (!name.isNullOrBlank()) {
                        AnindoApp.instance.settingsManager.setMalAuth(trimmed, name)
                        return@withContext Result.success(name)
                    } else {
                        return@withContext Result.failure(Exception("Akun tidak ditemukan pada respon MAL"))
                    }
                } else {
                    return@withContext Result.failure(Exception("Gagal validasi token MAL (HTTP ${response.code})"))
                }
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Returns silently, without sending anything, when auto-scrobble is off, when both tokens are
     * blank, or when no positive episode number can be found.
     */
    suspend fun scrobbleEpisode(
        animeTitle: String,
        episodeNumber: String = "",
        episodeTitle: String = ""
    ) = withContext(Dispatchers.IO) {
        val settings = AnindoApp.instance.settingsManager
        if (!settings.isAutoScrobbleEnabled.value) return@withContext

        val alToken = settings.anilistToken.value
        val malToken = settings.malToken.value
        if (alToken.isBlank() && malToken.isBlank()) return@withContext

        // parseEpisodeNumber returns 0 when neither argument holds a usable number, which this
        // check turns into a skip.
        val progressNum = parseEpisodeNumber(episodeNumber, episodeTitle)
        if (progressNum <= 0) return@withContext

        val searchTitle = cleanAnimeTitle(animeTitle)
        Log.d(TAG, "Scrobbling: $searchTitle, Ep: $progressNum")

        // AniList runs before MAL, one after the other. Each helper catches its own exceptions, so
        // an AniList failure does not stop the MAL update.
        if (alToken.isNotBlank()) {
            scrobbleAniList(searchTitle, progressNum, settings.anilistToken.value)
        }
        if (malToken.isNotBlank()) {
            scrobbleMal(searchTitle, progressNum, settings.malToken.value)
        }
    }

    /**
     * Works in two steps: it looks up a single Media id by title search, then saves a list entry
     * with status CURRENT. Progress is set to the given episode number, not incremented, so
     * replaying episode 3 after 5 sets progress back to 3.
     */
    private suspend fun scrobbleAniList(cleanTitle: String, episodeNumber: Int, token: String) {
        try {
            val searchJson = JSONObject()
            val query = "query (\$search: String) { Media (search: \$search, type: ANIME) { id episodes } }"
            searchJson.put("query", query)
            val variables = JSONObject()
            variables.put("search", cleanTitle)
            searchJson.put("variables", variables)

            val searchReq = Request.Builder()
                .url(ANILIST_GRAPHQL_URL)
                .post(searchJson.toString().toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $token")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .build()

            // -1 marks "not found". The return inside use is a non-local return from the inline
            // lambda, so a failed search leaves the whole function after the response is closed.
            var animeId = -1
            NetworkClient.client.newCall(searchReq).execute().use { response ->
                if (!response.isSuccessful) return
                val body = response.body?.string() ?: ""
                val json = JSONObject(body)
                val mediaObj = json.optJSONObject("data")?.optJSONObject("Media")
                // A reply with no Media object, or Media without an id, leaves the id at -1.
                animeId = mediaObj?.optInt("id", -1) ?: -1
            }

            if (animeId <= 0) {
                Log.w(TAG, "AniList: Anime not found for title $cleanTitle")
                return
            }

            val updateJson = JSONObject()
            updateJson.put("query", "mutation (\$mediaId: Int, \$progress: Int) { SaveMediaListEntry (mediaId: \$mediaId, progress: \$progress, status: CURRENT) { id progress status } }")
            val vars = JSONObject()
            vars.put("mediaId", animeId)
            vars.put("progress", episodeNumber)
            updateJson.put("variables", vars)

            val updateReq = Request.Builder()
                .url(ANILIST_GRAPHQL_URL)
                .post(updateJson.toString().toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $token")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .build()

            NetworkClient.client.newCall(updateReq).execute().use { response ->
                if (response.isSuccessful) {
                    Log.d(TAG, "AniList: Berhasil scrobble $cleanTitle Ep $episodeNumber")
                } else {
                    Log.e(TAG, "AniList: Gagal update status (HTTP ${response.code})")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "AniList scrobble error: ${e.message}")
        }
    }

    /**
     * Searches with limit=1 and trusts the first hit's node id, then PUTs a form to that anime's
     * my_list_status with status watching and the episode count.
     */
    private suspend fun scrobbleMal(cleanTitle: String, episodeNumber: Int, token: String) {
        try {
            // The title is form-encoded for the query string, so "Foo Bar" is sent as "Foo+Bar".
            val searchQuery = URLEncoder.encode(cleanTitle, "UTF-8")
            val searchReq = Request.Builder()
                .url("$MAL_API_BASE/anime?q=$searchQuery&limit=1")
                .get()
                .header("Authorization", "Bearer $token")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .build()

            var animeId = -1
            NetworkClient.client.newCall(searchReq).execute().use { response ->
                if (!response.isSuccessful) return
                val body = response.body?.string() ?: ""
                val json = JSONObject(body)
                val dataArr = json.optJSONArray("data")
                // A missing or empty data array leaves animeId at -1, which the check below
                // reports as not found.
                if (dataArr != null && dataArr.length() > 0) {
                    animeId = dataArr.getJSONObject(0).optJSONObject("node")?.optInt("id", -1) ?: -1
                }
            }

            if (animeId <= 0) {
                Log.w(TAG, "MAL: Anime not found for title $cleanTitle")
                return
            }

            val updateReq = Request.Builder()
                .url("$MAL_API_BASE/anime/$animeId/my_list_status")
                .put(
                    FormBody.Builder()
                        .add("status", "watching")
                        .add("num_watched_episodes", episodeNumber.toString())
                        .build()
                )
                .header("Authorization", "Bearer $token")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .build()

            NetworkClient.client.newCall(updateReq).execute().use { response ->
                if (response.isSuccessful) {
                    Log.d(TAG, "MAL: Berhasil scrobble $cleanTitle Ep $episodeNumber")
                } else {
                    Log.e(TAG, "MAL: Gagal update status (HTTP ${response.code})")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "MAL scrobble error: ${e.message}")
        }
    }

    /**
     * Strips decorations in a fixed order, then trims. For example, "Foo Season 2 [BD] Sub Indo"
     * loses "Season 2", then "[BD]", then "Sub Indo" and everything after it, giving "Foo". Text
     * removed from the middle can leave double spaces inside the result.
     */
    fun cleanAnimeTitle(raw: String): String {
        var title = raw
        title = title.replace(Regex("(?i)\\(ongoing\\)"), "")
        title = title.replace(Regex("(?i)season\\s*\\d+"), "")
        title = title.replace(Regex("\\[.*?\\]"), "")
        // The trailing .* drops everything after "sub indo", matched in any case.
        title = title.replace(Regex("(?i)sub\\s*indo.*"), "")
        // Unlike the patterns above, this one has no (?i), so only a capitalised "Episode" and the
        // text after it are removed.
        title = title.replace(Regex("Episode\\s*\\d+.*"), "")
        return title.trim()
    }

    /**
     * The episode field wins when it holds a positive number, and the title is the fallback. All
     * digits are kept and joined, so "12.5" becomes 125. A value of "0", no digits, or a digit run
     * too long for Int (toIntOrNull gives null) moves on to the title.
     */
    fun parseEpisodeNumber(numberStr: String, titleStr: String): Int {
        val numClean = numberStr.filter { it.isDigit() }
        numClean.toIntOrNull()?.let { if (it > 0) return it }

        // Fall back to an "Episode N" / "Ep N" pattern in the title
        val titleMatch = Regex("(?:episode|eps?\\.?)\\s*(\\d+)", RegexOption.IGNORE_CASE).find(titleStr)
        // Matches "episode", "ep", "eps" or "ep." in any case, followed by digits. For example,
        // "Foo Ep. 7" gives 7; with no match the result is 0.
        return titleMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }
}
