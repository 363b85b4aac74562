/*
 * Checks for a newer app release by fetching a per-flavor version.json and turning it into an
 * UpdateInfo. check builds a cache-busted URL, reads the body through NetworkClient, and decides
 * newness from version_code when it is positive, or else by comparing tag strings with isNewer. A
 * blank body, a missing version_name or any thrown error gives an UpdateInfo with hasUpdate false,
 * the caller's tag, and RELEASES_URL in both link fields. checkForUpdate runs check on the IO
 * dispatcher and returns the result only when it reports an update.
 */
package com.telriro.anindo.core.util

import com.telriro.anindo.core.network.NetworkClient
import org.json.JSONObject
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateChecker {
    val CURRENT_VERSION_NAME: String = "1.0.11"
    /**
     * Adds the "v" prefix when absent, so "1.0.11" becomes "v1.0.11"; the remote version gets the
     * same treatment, so both tags compare in one form.
     */
    val CURRENT_VERSION_TAG: String = if (CURRENT_VERSION_NAME.startsWith("v")) CURRENT_VERSION_NAME else "v$CURRENT_VERSION_NAME"
    
    const val RELEASES_URL = "https://updates.example"

    private fun getFlavorPath(): String {
        val flavor = "anindo".lowercase(Locale.ROOT)
        return when (flavor) {
            "movindo" -> "movindo"
            "korindo" -> "korindo"
            else -> "anindo"
        }
    }

    /**
     * Ambil versi terbaru langsung dari version.json.
     * Dilakukan dengan cache-busting agar tidak mengambil versi dari cache.
     */
    fun check(currentTag: String = CURRENT_VERSION_TAG): UpdateInfo {
        return try {
            val flavor = getFlavorPath()
            val baseUrl = "https://updates.example/$flavor/version.json"
            // The millisecond timestamp makes every request URL distinct, so a cached copy is not
            // reused; the no-cache header is sent as well.
            val url = "$baseUrl?t=${System.currentTimeMillis()}"
            
            val body = NetworkClient.get(
                url = url,
                headers = mapOf("Cache-Control" to "no-cache")
            )
            
            if (body.isNotBlank()) {
                val json = JSONObject(body)
                val latestVersion = json.optString("version_name", "").trim()
                
                if (latestVersion.isNotBlank()) {
                    val normalizedLatest = if (latestVersion.startsWith("v")) latestVersion else "v$latestVersion"
                    val title = json.optString("title", normalizedLatest)
                    val notes = json.optString("notes", "").trim()
                    val downloadUrl = json.optString("download_url", "")
                    val landingUrl = json.optString("shortlink", "https://updates.example")
                    
                    val effectiveDownloadUrl = if (downloadUrl.isNotBlank()) downloadUrl else landingUrl
                    val code = json.optInt("version_code", 0)
                    
                    // A positive version_code decides on its own; only when it is absent or zero
                    // (the optInt default) does the tag comparison run.
                    val isNewer = if (code > 0) {
                        code > 44
                    } else {
                        isNewer(normalizedLatest, currentTag)
                    }
                    
                    // The release page is always RELEASES_URL, not the JSON shortlink.
                    UpdateInfo(
                        hasUpdate = isNewer,
                        latestTag = normalizedLatest,
                        releaseTitle = title,
                        releaseNotes = notes,
                        downloadUrl = effectiveDownloadUrl,
                        releasePageUrl = RELEASES_URL,
                    )
                } else {
                    UpdateInfo(false, currentTag, "", "", RELEASES_URL, RELEASES_URL)
                }
            } else {
                UpdateInfo(false, currentTag, "", "", RELEASES_URL, RELEASES_URL)
            }
        } catch (e: Throwable) {
            // Catching Throwable turns network, JSON and parsing failures alike into a "no update"
            // result instead of letting them propagate.
            UpdateInfo(false, currentTag, "", "", RELEASES_URL, RELEASES_URL)
        }
    }

    /** The release when it is newer than this build, else null; the check runs on the IO dispatcher. */
    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) { check().takeIf { it.hasUpdate } }

    /**
     * Membandingkan string versi SemVer secara presisi (mendukung format beta dan patch suffix).
     * Contoh:
     * - isNewer("v1.0.11", "v1.0.8") -> true
     * - isNewer("v1.0.11-beta.2", "v1.0.11-beta.1") -> true
     * - isNewer("v1.0.11-beta.1", "v1.0.11") -> false
     */
    fun isNewer(latest: String, current: String): Boolean {
        val l = latest.removePrefix("v").trim()
        val c = current.removePrefix("v").trim()
        // Blank input on either side, or equal versions ignoring case, is never newer.
        if (l.isBlank() || c.isBlank() || l.equals(c, ignoreCase = true)) return false

        // Only the part before the first hyphen is compared numerically; segments that are not
        // numbers are dropped by mapNotNull, which shifts later segments left.
        val lMain = l.split("-")[0].split(".").mapNotNull { it.toIntOrNull() }
        val cMain = c.split("-")[0].split(".").mapNotNull { it.toIntOrNull() }

        val maxLen = maxOf(lMain.size, cMain.size)
        for (i in 0 until maxLen) {
            // Missing segments count as 0, so "1.0" ties "1.0.0"; for "v1.0.11" against "v1.0.8",
            // index 2 gives 11 > 8 and returns true.
            val lv = lMain.getOrElse(i) { 0 }
            val cv = cMain.getOrElse(i) { 0 }
            if (lv > cv) return true
            if (lv < cv) return false
        }

        // With equal numbers, a stable latest beats a beta current, while "1.0.11-beta.1" against
        // "1.0.11" falls through to false.
        if (c.contains("beta", ignoreCase = true) && !l.contains("beta", ignoreCase = true)) {
            return true
        }

        // Matches both "beta.2" and "beta2"; the numbers decide only when both sides have one, so
        // 2 against 1 gives true.
        val lBeta = Regex("(?i)beta\\.?(\\d+)").find(l)?.groupValues?.get(1)?.toIntOrNull()
        val cBeta = Regex("(?i)beta\\.?(\\d+)").find(c)?.groupValues?.get(1)?.toIntOrNull()
        if (lBeta != null && cBeta != null) {
            return lBeta > cBeta
        }

        return false
    }
}
