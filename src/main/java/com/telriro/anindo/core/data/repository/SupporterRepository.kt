/*
 * Loads the supporter wall's data, a donation goal plus a list of supporters, through a chain of
 * fallbacks: a JSON endpoint, then the last JSON it returned saved in SharedPreferences, then a
 * scrape of the donation profile page for the goal alone, and finally a fixed offline response.
 * The live endpoint and the cache both go through parseSupporterResponse, so they must share one
 * JSON format. getSupporters does its work on Dispatchers.IO, while cachedGoal reads only the
 * preferences. The scrape yields a goal only, so every response built from it has zero supporters
 * and an empty list.
 */
package com.telriro.anindo.core.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.model.DonationGoal
import com.telriro.anindo.core.model.Supporter
import com.telriro.anindo.core.model.SupporterResponse
import com.telriro.anindo.core.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ============================================================
//  SupporterRepository - Dynamic API dengan fallback
//  
//  Flow:
//    1. Try fetch dari Cloudflare Worker API
//    2. Jika berhasil → cache ke SharedPreferences
//    3. Jika gagal → load dari cache
//    4. Jika cache kosong → coba scrape langsung dari Trakteer
//    5. Kalau semua gagal → return default offline result
// ============================================================

class SupporterRepository(private val context: Context) {

    /**
     * The file name carries the build flavor, so each flavor keeps its own cache.
     */
    private val prefs = context.getSharedPreferences(
        "${AppBranding.flavor}_trakteer_cache", Context.MODE_PRIVATE
    )

    companion object {
        // ─── Default API URL ────────────────────────────────────────────────
        const val DEFAULT_API_URL = "https://supporters.example/api/supporters"
        // Holds the raw response text as it arrived, not the parsed object, so every read parses
        // it again.
        const val KEY_CACHED_JSON = "cached_supporters_json"
        const val TRAKTEER_PROFILE_URL = "https://donate.example/sample_creator"
    }

    /**
     * Mengambil data dukungan.
     * Urutan prioritas:
     * 1. Worker API (live data)
     * 2. Cache lokal
     * 3. Live scrape dari Trakteer
     * 4. Default offline
     */
    suspend fun getSupporters(
        apiUrl: String = DEFAULT_API_URL
    ): Result<SupporterResponse> = withContext(Dispatchers.IO) {
        // ── Percobaan 1: Fetch dari Worker API ──────────────────────────────
        try {
            // Any failure here, whether from the network or from malformed JSON, drops through to
            // the cache. The cache is written only after parsing succeeds, so a body that fails to
            // parse never replaces a good saved copy.
            val jsonStr = NetworkClient.get(apiUrl)
            val data = parseSupporterResponse(jsonStr)
            // Cache hasilnya
            prefs.edit().putString(KEY_CACHED_JSON, jsonStr).apply()
            return@withContext Result.success(data)
        } catch (e: Exception) {
            // Worker belum tersedia atau error — lanjut fallback
        }

        // ── Percobaan 2: Data dari cache ────────────────────────────────────
        val cached = prefs.getString(KEY_CACHED_JSON, null)
        // A missing or blank cache skips straight to the scrape. A cache that fails to parse is
        // skipped but not cleared, so it fails again on every call until a live fetch overwrites
        // it.
        if (!cached.isNullOrBlank()) {
            try {
                val data = parseSupporterResponse(cached)
                // Marked offline so the wall tells the user this is the last saved copy.
                return@withContext Result.success(data.copy(status = "offline"))
            } catch (e: Exception) {
                // Cache corrupt, lanjut
            }
        }

        // ── Percobaan 3: Scrape langsung dari Trakteer ───────────────────────
        val liveGoal = fetchLiveTrakteerData()
        // When the scrape fails, the goal falls back to DonationGoal.DEFAULT. Either way the
        // result is marked offline and lists no supporters.
        val finalGoal = liveGoal ?: DonationGoal.DEFAULT

        // ── Return default offline ───────────────────────────────────────────
        Result.success(SupporterResponse(
            status          = "offline",
            creator         = "sample_creator",
            trakteerUrl     = TRAKTEER_PROFILE_URL,
            goal            = finalGoal,
            totalSupporters = 0,
            supporters      = emptyList()
        ))
    }

    /**
     * Ambil goal dari cache lokal.
     * Mengembalikan DonationGoal.DEFAULT jika cache kosong atau rusak.
     */
    val cachedGoal: DonationGoal get() {
        // Uses the same parse as getSupporters but keeps only the goal. A saved response that has
        // no goal object also yields DEFAULT, through the parser.
        val cached = prefs.getString(KEY_CACHED_JSON, null)
        if (!cached.isNullOrBlank()) {
            return try {
                val data = parseSupporterResponse(cached)
                data.goal
            } catch (e: Exception) { DonationGoal.DEFAULT }
        }
        return DonationGoal.DEFAULT
    }

    // ─── Internal Helpers ─────────────────────────────────────────────────────

    private fun fetchLiveTrakteerData(): DonationGoal? {
        // Any exception, from the network or from malformed JSON, yields null instead of
        // propagating.
        return try {
            val html = NetworkClient.get(TRAKTEER_PROFILE_URL)
            // Parse atribut data-page dari HTML Trakteer
            val regex = """data-page="([^"]+)"""".toRegex()
            // The page embeds its state as HTML-escaped JSON in a data-page attribute. The first
            // match is taken, and the five entities are turned back into plain characters to get
            // JSON text.
            val match = regex.find(html) ?: return null
            val jsonStr = match.groupValues[1]
                .replace("&quot;", "\"")
                .replace("&amp;", "&")
                .replace("&#039;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")

            // Each level from props down to creator.data must exist, or the result is null. The
            // goal and unit objects below it are optional, and each of their fields falls back to
            // DEFAULT on its own.
            val page = JSONObject(jsonStr)
            val props = page.optJSONObject("props") ?: return null
            val creator = props.optJSONObject("creator") ?: return null
            val data = creator.optJSONObject("data") ?: return null

            val activeGoal = data.optJSONObject("active_goal")?.optJSONObject("data")
            val activeUnit = data.optJSONObject("active_unit")?.optJSONObject("data")

            val target  = activeGoal?.optDouble("target_price", DonationGoal.DEFAULT.targetAmount)
                ?: DonationGoal.DEFAULT.targetAmount
            val current = activeGoal?.optDouble("total_received", 0.0) ?: 0.0
            // The percentage is truncated and capped at 100. For example, 45000 received of a
            // 100000 target gives 45, 150000 gives 100, and a target of zero or less gives 0.
            val pct     = if (target > 0) minOf(100, (current / target * 100).toInt()) else 0

            DonationGoal(
                title        = activeGoal?.optString("title", DonationGoal.DEFAULT.title) ?: DonationGoal.DEFAULT.title,
                description  = activeGoal?.optString("description", DonationGoal.DEFAULT.description) ?: DonationGoal.DEFAULT.description,
                targetAmount = target,
                currentAmount= current,
                percentage   = pct,
                unitName     = activeUnit?.optString("name", DonationGoal.DEFAULT.unitName) ?: DonationGoal.DEFAULT.unitName,
                unitPrice    = activeUnit?.optDouble("price", DonationGoal.DEFAULT.unitPrice) ?: DonationGoal.DEFAULT.unitPrice,
                unitIcon     = activeUnit?.optString("icon", DonationGoal.DEFAULT.unitIcon) ?: DonationGoal.DEFAULT.unitIcon,
                trakteerUrl  = TRAKTEER_PROFILE_URL
            )
        } catch (e: Exception) { null }
    }

    /**
     * Missing fields take defaults instead of failing. Only text that is not a JSON object throws,
     * and callers treat that as a failed source.
     */
    private fun parseSupporterResponse(jsonStr: String): SupporterResponse {
        val root    = JSONObject(jsonStr)
        val status  = root.optString("status", "success")
        val creator = root.optString("creator", "sample_creator")
        val trakUrl = root.optString("trakteer_url", TRAKTEER_PROFILE_URL)

        val goalObj = root.optJSONObject("goal")
        // With no goal object the whole goal is DEFAULT. Here the percentage is taken as given,
        // not worked out from the amounts.
        val goal = if (goalObj != null) {
            DonationGoal(
                title        = goalObj.optString("title", DonationGoal.DEFAULT.title),
                description  = goalObj.optString("description", DonationGoal.DEFAULT.description),
                targetAmount = goalObj.optDouble("target_amount", DonationGoal.DEFAULT.targetAmount),
                currentAmount= goalObj.optDouble("current_amount", 0.0),
                percentage   = goalObj.optInt("percentage", 0),
                unitName     = goalObj.optString("unit_name", DonationGoal.DEFAULT.unitName),
                unitPrice    = goalObj.optDouble("unit_price", DonationGoal.DEFAULT.unitPrice),
                unitIcon     = goalObj.optString("unit_icon", DonationGoal.DEFAULT.unitIcon),
                trakteerUrl  = goalObj.optString("trakteer_url", trakUrl)
            )
        } else DonationGoal.DEFAULT

        // total_supporters is read separately from the list, so it can differ from the number of
        // entries parsed.
        val total     = root.optInt("total_supporters", 0)
        val listArr   = root.optJSONArray("supporters")
        val listItems = mutableListOf<Supporter>()
        if (listArr != null) {
            for (i in 0 until listArr.length()) {
                // Entries that are not objects are skipped. An entry with no id gets "trx-" plus
                // its array index, so it still has an id tied to its position.
                val s = listArr.optJSONObject(i) ?: continue
                listItems += Supporter(
                    id       = s.optString("id", "trx-$i"),
                    name     = s.optString("name", "Orang Baik"),
                    avatar   = s.optString("avatar", ""),
                    message  = s.optString("message", ""),
                    unitName = s.optString("unit", "Kopi"),
                    unitIcon = s.optString("unit_icon", DonationGoal.DEFAULT.unitIcon),
                    quantity = s.optInt("quantity", 1),
                    amount   = s.optDouble("price", 15000.0),
                    createdAt= s.optString("created_at", "")
                )
            }
        }

        // The arguments are positional, in the constructor's order, matching the named call in
        // getSupporters.
        return SupporterResponse(status, creator, trakUrl, goal, total, listItems)
    }
}
