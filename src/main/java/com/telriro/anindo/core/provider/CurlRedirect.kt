/*
 * Makes one HTTP GET through a copy of the shared client and returns a URL string or null. If the
 * response has no Location value and succeeds, the body is read in full and scanned for the first
 * data-page attribute. Any exception is logged under the AnindoStream tag and turned into null, so
 * callers only ever see a string or null.
 */
package com.telriro.anindo.core.provider

import android.util.Log

import com.telriro.anindo.core.network.NetworkClient

import okhttp3.Request

import org.json.JSONObject
import org.jsoup.parser.Parser

/**
 * Reads the redirect target of [url] without following it.
 * Without a Location header, falls back to the embed URL in the page's data-page payload.
 */
internal class CurlRedirect(private val url: String) {
    suspend operator fun invoke(): String? {
        return try {
            val request = Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .build()

            // The derived client keeps the shared client's settings but follows neither plain nor
            // SSL redirects, so a 3xx reaches this block unchanged.
            NetworkClient.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
                .newCall(request).execute().use { response ->
                    val location = response.header("Location") ?: response.header("location")
                    // Returning inside use still closes the response.
                    if (!location.isNullOrBlank()) return location
                    // A 3xx without Location is not successful here, so it ends as null.
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: ""
                        val m = Regex("data-page=\"([^\"]+)\"").find(body)
                        if (m != null) {
                            // The attribute holds HTML-escaped JSON, and entities such as &quot;
                            // must be decoded before JSONObject can parse it.
                            val json = Parser.unescapeEntities(m.groupValues[1], false)
                            // A missing props object or a blank embed_url both give null.
                            return JSONObject(json).optJSONObject("props")?.optString("embed_url")?.takeIf { it.isNotBlank() }
                        }
                    }
                    null
                }
        } catch (e: Exception) {
            Log.e("AnindoStream", "curlRedirect error for $url: ${e.message}")
            null
        }
    }
}
