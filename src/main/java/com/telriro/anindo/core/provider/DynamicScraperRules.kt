/*
 * Resolves scraper settings for each content provider (URL paths, anchors, endpoints) under a
 * lowercase "provider.rule" key, looking first in an in-memory map, then in SharedPreferences,
 * then in a built-in table, and finally falling back to the caller's default. refreshRules fetches
 * a JSON object of per-provider objects and copies every non-blank value into both the memory map
 * and preferences, so later getRule calls find it. getRule works before any refresh has run,
 * reading stored or built-in values. pagedPath inserts a page segment into a list path.
 */
package com.telriro.anindo.core.provider

import android.content.Context
import android.content.SharedPreferences
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.network.NetworkClient
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Dynamic scraper rules engine.
 * Provider paths are resolved from a remote configuration file,
 * falling back to built-in offline defaults.
 */
object DynamicScraperRules {
    // In-memory cache of rules loaded from disk or the remote configuration
    private val rulesCache = ConcurrentHashMap<String, String>()

    /**
     * Lazy, so the application instance is only read on first use; if that throws, prefs stays
     * null and every disk step is skipped, leaving only memory and built-in values.
     */
    private val prefs: SharedPreferences? by lazy {
        try {
            AnindoApp.getInstance().getSharedPreferences("ziro_scraper_rules", Context.MODE_PRIVATE)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Keys use the same lowercase "provider.rule" form that getRule builds, and the {query}
     * placeholder is left for callers to fill in.
     */
    private val defaultRules = mapOf(
        // Otakudesu
        "otakudesu.search_path" to "/?s={query}&post_type=anime",
        "otakudesu.ongoing_path" to "/ongoing-anime/",
        "otakudesu.completed_path" to "/complete-anime/",
        "otakudesu.episode_anchor" to "/episode/",
        "otakudesu.ajax_endpoint" to "/wp-admin/admin-ajax.php",

        // Samehadaku
        "samehadaku.search_path" to "/?s={query}",
        "samehadaku.ongoing_path" to "/daftar-anime-2/?status=Currently+Airing&order=update",
        "samehadaku.completed_path" to "/daftar-anime-2/?status=Completed&order=latest",

        // Nontonanime
        "nontonanime.search_path" to "/?s={query}",
        "nontonanime.ongoing_path" to "/ongoing-anime/",

        // Dramaid
        "dramaid.search_path" to "/cari.html?q={query}",
        "dramaid.ongoing_path" to "/ongoing-drama/",
        "dramaid.completed_path" to "/completed-drama/",

        // DramaSerial
        "dramaserial.search_path" to "/?s={query}&post_type[]=post&post_type[]=tv",
        "dramaserial.ongoing_path" to "/ongoing-series/",

        // Idlix
        "idlix.search_path" to "/?s={query}",

        // LK21
        "lk21.search_path" to "/?s={query}",
    )

    private fun getFlavorPath(): String {
        return when ("anindo".lowercase(Locale.ROOT)) {
            "korindo" -> "korindo"
            "movindo" -> "movindo"
            else -> "anindo"
        }
    }

    /**
     * Example: getRule("Otakudesu", "Search_Path") builds "otakudesu.search_path" and, with
     * nothing cached or stored, returns "/?s={query}&post_type=anime"; an unknown key returns
     * defaultValue, which is empty by default.
     */
    fun getRule(provider: String, ruleKey: String, defaultValue: String = ""): String {
        val fullKey = "${provider.lowercase(Locale.ROOT)}.${ruleKey.lowercase(Locale.ROOT)}"
        
        // 1. Memory cache
        rulesCache[fullKey]?.let { return it }
        
        // 2. SharedPreferences (Disk) cache
        val dynamic = prefs?.getString("rule_$fullKey", null)
        // A blank stored string counts as absent and falls through to the built-in table.
        if (!dynamic.isNullOrBlank()) {
            // Copying the value into memory lets later calls skip the disk read.
            rulesCache[fullKey] = dynamic
            return dynamic
        }
        
        // 3. Offline Defaults
        return defaultRules[fullKey] ?: defaultValue
    }

    /** [path] for list page [page]: the sites page a list as "<path>page/N/", before any query. */
    fun pagedPath(path: String, page: Int): String =
        if (page <= 1) path else path.replaceFirst(Regex("/(\\?|$)"), "/page/$page/$1")

    /** 
     * Ambil JSON rules dari CDN sesuai dengan Flavor APK ini sendiri.
     */
    suspend fun refreshRules(force: Boolean = false) {
        withContext(Dispatchers.IO) {
            // With no preferences or no stored time this is 0, so the elapsed time is far past the
            // window and a refresh is due.
            val lastUpdate = prefs?.getLong("last_rules_update", 0L) ?: 0L
            val needsRefresh = System.currentTimeMillis() - lastUpdate >= 12 * 60 * 60 * 1000L // 12 hours
            
            // The fetch is skipped only when it is not forced, is inside the 12-hour window and
            // memory already holds rules, so an empty memory map triggers a fetch.
            if (!force && !needsRefresh && rulesCache.isNotEmpty()) return@withContext
            
            try {
                val baseUrl = "https://scraper-rules.example"
                val flavorPath = getFlavorPath()
                // The timestamp parameter makes each URL unique, which works with the no-cache
                // header to avoid getting a stale copy.
                val url = "$baseUrl/$flavorPath/rules.json?t=${System.currentTimeMillis()}"
                
                val json = NetworkClient.get(
                    url = url,
                    headers = mapOf("Cache-Control" to "no-cache")
                )
                
                // A blank response changes nothing, not even the timestamp, so the next call tries
                // again.
                if (json.isNotBlank()) {
                    val root = JSONObject(json)
                    val editor = prefs?.edit()
                    
                    val providers = root.keys()
                    while (providers.hasNext()) {
                        val provider = providers.next()
                        // Top-level values that are not objects are skipped.
                        val providerObj = root.optJSONObject(provider)
                        if (providerObj != null) {
                            val rules = providerObj.keys()
                            while (rules.hasNext()) {
                                val ruleKey = rules.next()
                                val value = providerObj.optString(ruleKey)
                                if (value.isNotBlank()) {
                                    // This is built the same way as getRule's key, so fetched
                                    // values are found regardless of case.
                                    val fullKey = "${provider.lowercase(Locale.ROOT)}.${ruleKey.lowercase(Locale.ROOT)}"
                                    // Fetched values overwrite both memory and disk; keys missing
                                    // from the response keep their earlier values.
                                    rulesCache[fullKey] = value
                                    editor?.putString("rule_$fullKey", value)
                                }
                            }
                        }
                    }
                    // The time is recorded only after the whole response has been parsed, so a
                    // failure earlier leaves the next call free to retry.
                    editor?.putLong("last_rules_update", System.currentTimeMillis())
                    editor?.apply()
                }
            } catch (_: Exception) {
                // Ignore and rely on offline defaults if it fails
            }
        }
    }
}
