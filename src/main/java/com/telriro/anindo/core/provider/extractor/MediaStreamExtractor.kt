/*
 * Turns an embed or player URL into a list of playable stream candidates, trying cheap URL checks
 * before fetching anything. resolveEmbed first accepts URLs that isDirectMediaUrl already
 * recognizes, then putarin and pixeldrain forms, each returning at once. Otherwise it downloads
 * the page through NetworkClient and gathers links from a SOURCES array, video tags and quoted
 * media URLs into one list, following iframes only if that list stays empty. Each candidate
 * carries a lambda that builds its StreamResult, with URL and referer, when called.
 * resolveRedirectUrl is a separate HEAD-request helper.
 */
package com.telriro.anindo.core.provider.extractor

import android.util.Log
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.network.NetworkClient
import com.telriro.anindo.core.provider.decryptor.PutarinDecryptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.jsoup.Jsoup

/**
 * Keeps no state between calls; each resolveEmbed call builds its own candidate list, so calls do
 * not share results.
 */
object MediaStreamExtractor {

    private const val TAG = "MediaStreamExtractor"

    /**
     * Resolves an embed URL into stream candidates, following nested iframes recursively.
     */
    suspend fun resolveEmbed(
        embedUrl: String,
        referer: String = "",
        serverPrefix: String = "Server Beta",
        depth: Int = 0
    ): List<StreamCandidate> = withContext(Dispatchers.IO) {
        // Step 8 only recurses while depth < 2, so depths 0, 1 and 2 are the most a chain reaches;
        // this guard stops callers who pass a larger depth.
        if (depth > 2 || embedUrl.isBlank()) return@withContext emptyList()
        val candidates = mutableListOf<StreamCandidate>()

        var cleanEmbed = embedUrl
        if (cleanEmbed.startsWith("//")) cleanEmbed = "https:$cleanEmbed"

        Log.d(TAG, "Resolving embed: $cleanEmbed (depth=$depth)")

        // 1. If it is already a direct media url, directly add it.
        if (isDirectMediaUrl(cleanEmbed)) {
            // The ".m3u8" test runs on the URL as given, without the lowercasing isDirectMediaUrl
            // applies.
            val isHls = cleanEmbed.contains(".m3u8")
            candidates.add(
                StreamCandidate(
                    "$serverPrefix Direct",
                    if (isHls) "Auto HD (HLS)" else "720p HD (MP4)",
                    isHls,
                    {
                        StreamResult(
                            url = cleanEmbed,
                            referer = if (referer.isBlank()) cleanEmbed else referer,
                            isHls = isHls
                        )
                    }
                )
            )
            return@withContext candidates
        }

        // 2. If it's a putarin embed, resolve it with PutarinDecryptor
        if (cleanEmbed.contains("putarin")) {
            // isDirectMediaUrl accepts any http URL containing "putarin" unless it has "/embed/",
            // so step 1 handles most putarin links and this step mainly sees the embed ones.
            val embedme = PutarinDecryptor.resolveEmbedUrl(cleanEmbed)
            if (!embedme.isNullOrBlank() && isDirectMediaUrl(embedme)) {
                candidates.add(
                    StreamCandidate(
                        "$serverPrefix HD",
                        "Adaptive HLS",
                        true,
                        {
                            StreamResult(url = embedme, referer = cleanEmbed, isHls = true)
                        }
                    )
                )
                return@withContext candidates
            }
        }

        // 3. Quick heuristic check for pixeldrain direct file mappings
        val pixelMatch = Regex("pixeldrain\\.com/(?:u|api/file)/([a-zA-Z0-9]+)").find(cleanEmbed)
        if (pixelMatch != null) {
            val fileId = pixelMatch.groupValues[1]
            val directMp4 = "https://pixeldrain.com/api/file/$fileId"
            candidates.add(
                StreamCandidate(
                    "$serverPrefix Fast",
                    "720p HD (MP4)",
                    false,
                    {
                        // This candidate is the only one built with an empty referer.
                        StreamResult(url = directMp4, referer = "", isHls = false)
                    }
                )
            )
            return@withContext candidates
        }

        // 4. Perform a simple request to load the embed player page
        val html = try {
            NetworkClient.get(cleanEmbed, if (referer.isBlank()) cleanEmbed else referer)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch player HTML from $cleanEmbed: ${e.message}")
            // A failed fetch ends resolution with no candidates; no iframe following is tried.
            return@withContext emptyList()
        }

        if (html.isBlank()) return@withContext emptyList()

        // 5. Parse explicitly for JSON SOURCES variables
        val srcMatch = Regex("const\\s+SOURCES\\s*=\\s*(\\[.*?\\]);", RegexOption.DOT_MATCHES_ALL).find(html)
            ?: Regex("SOURCES\\s*=\\s*(\\[.*?\\]);", RegexOption.DOT_MATCHES_ALL).find(html)
            ?: Regex("sources\\s*:\\s*(\\[.*?\\])").find(html)

        // The patterns are tried in order and the first hit wins. Their lazy ".*?" stops at the
        // first "]" (followed by ";" in the first two), so an array with nested brackets is cut
        // short. JSONArray then throws, the error is logged, and steps 6 and 7 still run.
        if (srcMatch != null) {
            try {
                val sourcesJson = srcMatch.groupValues[1]
                val jsonArray = JSONArray(sourcesJson)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i) ?: continue
                    val linkUrl = obj.optString("link", "").trim()
                    val label = obj.optString("label", "HD").trim()
                    val type = obj.optString("type", "").trim()
                    if (linkUrl.isBlank()) continue
                    // isDirectMediaUrl itself requires an "http" prefix, so this keeps every link
                    // starting with "http", including ones it rejects, such as "/embed/" pages.
                    if (!isDirectMediaUrl(linkUrl) && !linkUrl.startsWith("http")) continue

                    val isHls = type.equals("hls", ignoreCase = true) || linkUrl.contains(".m3u8")
                    // Example: label "1080p" with type "mp4" gives "Server Beta (1080p)" and
                    // "1080p (MP4)". An empty label in the JSON gives just the prefix and "
                    // (MP4)".
                    candidates.add(
                        StreamCandidate(
                            if (label.isNotBlank()) "$serverPrefix ($label)" else serverPrefix,
                            if (isHls) "Adaptive HD (HLS)" else "$label (MP4)",
                            isHls,
                            {
                                StreamResult(url = linkUrl, referer = cleanEmbed, isHls = isHls)
                            }
                        )
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed parsing SOURCES json: ${e.message}")
            }
        }

        // 6. Check standard video / source tags inside HTML
        val doc = Jsoup.parse(html, cleanEmbed)
        val videoTags = doc.select("video source[src], video[src]")
        for (tag in videoTags) {
            // "abs:src" resolves a relative src against cleanEmbed, the base passed to
            // Jsoup.parse; the raw attribute is used if that yields nothing.
            val absSrc = tag.attr("abs:src").ifBlank { tag.attr("src") }
            if (absSrc.isNotBlank() && isDirectMediaUrl(absSrc)) {
                val isHls = absSrc.contains(".m3u8")
                candidates.add(
                    StreamCandidate(
                        "$serverPrefix Video",
                        if (isHls) "Adaptive HD" else "720p HD",
                        isHls,
                        {
                            StreamResult(url = absSrc, referer = cleanEmbed, isHls = isHls)
                        }
                    )
                )
            }
        }

        // 7. Check quoted m3u8 / mp4 links in the page using regex
        val streamMatches = Regex("[\"'](https?://[^\"']+\\.(?:mp4|m3u8)[^\"']*)[\"']").findAll(html)
        // Steps 5 and 6 add to the same list, so one URL can appear in several candidates there.
        for (match in streamMatches) {
            // The regex needs a quoted http(s) URL with ".mp4" or ".m3u8" followed by any
            // non-quote characters, so query strings after the extension are kept.
            val link = match.groupValues[1].trim()
            if (isDirectMediaUrl(link)) {
                // To avoid duplicates: the candidates so far only wrap the URLs found above, so
                // resolving them fetches nothing.
                if (candidates.none { it.resolve()?.url == link }) {
                    val isHls = link.contains(".m3u8")
                    candidates.add(
                        StreamCandidate(
                            "$serverPrefix Stream",
                            if (isHls) "Auto HLS" else "720p MP4",
                            isHls,
                            {
                                StreamResult(url = link, referer = cleanEmbed, isHls = isHls)
                            }
                        )
                    )
                }
            }
        }

        // 8. If nothing found, follow iframe sources recursively
        if (candidates.isEmpty() && depth < 2) {
            // Only reached when steps 5 to 7 found nothing. Each iframe's results are appended in
            // page order, with the current page passed as referer.
            val iframes = doc.select("iframe[src], iframe[data-src]")
            for (iframe in iframes) {
                val src = iframe.attr("abs:src").ifBlank { iframe.attr("src") }.ifBlank { iframe.attr("data-src") }
                // Skipping an iframe pointing at the current page prevents an immediate
                // self-recursion.
                if (src.isNotBlank() && src != cleanEmbed && !src.startsWith("javascript:")) {
                    val subCandidates = resolveEmbed(src, cleanEmbed, serverPrefix, depth + 1)
                    candidates.addAll(subCandidates)
                }
            }
        }

        candidates
    }

    /**
     * Converts a redirect URL to its final target URL using a HEAD request.
     */
    suspend fun resolveRedirectUrl(url: String, referer: String = ""): String? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .apply {
                    if (referer.isNotBlank()) header("Referer", referer)
                }
                .head()
                .build()
            
            // Any status is accepted; only the Location header and the request URL are read.
            val response = NetworkClient.client.newCall(request).execute()
            response.use {
                val location = it.header("Location")
                if (!location.isNullOrBlank()) {
                    // The Location value is returned as sent, so a relative redirect target stays
                    // relative.
                    location
                } else {
                    // OkHttp's response.request is the last request made, so if the client
                    // followed redirects, this is the final URL; otherwise it is the input URL.
                    it.request.url.toString()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "resolveRedirectUrl failed for $url: ${e.message}")
            // Any failure, including a malformed URL, yields null instead of throwing.
            null
        }
    }

    fun isDirectMediaUrl(url: String): Boolean {
        val u = url.trim().lowercase()
        if (!u.startsWith("http")) return false
        // Ignore iframe / player container paths
        if (u.contains("/embed/") || u.contains("facebook.com") || u.contains("disqus.com") || u.contains("google.com/recaptcha")) return false
        
        return u.contains(".mp4") || u.contains(".m3u8") || 
               u.contains("cdn.supervideo.web.id") || 
               u.contains("drakor.cc/files") || u.contains("pixeldrain.com/api/file") ||
               u.contains("putarin")
    }
}
