package com.telriro.anindo.core.provider.decryptor

import android.util.Base64
import com.telriro.anindo.core.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Reads the media URL a putarin/puterin player hides: the player's `src` carries the HLS playlist
 * URL base64-encoded (URL-safe alphabet) as its last path segment.
 */
object PutarinDecryptor {

    /** The http(s) URL the player [src] carries; null when it holds none. */
    fun decrypt(src: String): String? =
        runCatching { String(Base64.decode(src.trimEnd('/').substringAfterLast('/'), Base64.URL_SAFE)) }
            .getOrNull()?.takeIf { it.startsWith("http") }

    /** The playlist the embed page plays: its player iframe's src, decrypted; null when the page has none. */
    suspend fun resolveEmbedUrl(embedUrl: String): String? = withContext(Dispatchers.IO) {
        runCatching { Jsoup.parse(NetworkClient.get(embedUrl, embedUrl)).selectFirst("iframe[src]")?.attr("src") }
            .getOrNull()?.let { decrypt(it) }
    }
}
