package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.network.NetworkClient

/**
 * Resolve an iframe URL to a playable stream.
 *
 * Direct .m3u8/.mp4 URLs are returned as they are; otherwise the iframe page is
 * fetched and scanned for an embedded .m3u8 or .mp4 link.
 *
 * Return the iframe URL itself with the given referer when no direct media
 * URL can be extracted or the request fails.
 */
@JvmName("resolveIframeStreamBlock")
suspend fun DramaidProvider.resolveIframeStreamBlock(
    iframeUrl: String,
    epUrl: String
): StreamResult {
    return try {
        when {
            // .m3u8 is checked before .mp4, so a URL containing both is treated as HLS.
            iframeUrl.contains(".m3u8") -> StreamResult(url = iframeUrl, referer = epUrl, isHls = true)
            iframeUrl.contains(".mp4") -> StreamResult(url = iframeUrl, referer = epUrl, isHls = false)
            else -> {
                val html = NetworkClient.get(iframeUrl, epUrl)
                // Only quoted absolute http(s) links match, and the first .m3u8 found is preferred
                // over any .mp4.
                val m3u = Regex("""["'](https?://[^"']+\.m3u8[^"']*)["']""").find(html)
                // Links found in the page get the iframe URL as referer, not the episode page.
                if (m3u != null) return StreamResult(url = m3u.groupValues[1], referer = iframeUrl, isHls = true)
                val mp4 = Regex("""["'](https?://[^"']+\.mp4[^"']*)["']""").find(html)
                if (mp4 != null) return StreamResult(url = mp4.groupValues[1], referer = iframeUrl, isHls = false)
                // Fallback: serve the iframe URL itself
                StreamResult(url = iframeUrl, referer = epUrl)
            }
        }
    } catch (_: Exception) {
        // Any exception from the request or parsing falls back to the iframe URL.
        StreamResult(url = iframeUrl, referer = epUrl)
    }
}
