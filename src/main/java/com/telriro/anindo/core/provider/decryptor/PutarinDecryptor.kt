package com.telriro.anindo.core.provider.decryptor

import android.util.Base64
import com.telriro.anindo.core.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the media URL a putarin/puterin player hides: its player `src` and embed pages carry the
 * HLS playlist URL base64-encoded (standard or URL-safe alphabet), or in plain sight.
 */
object PutarinDecryptor {

    private val encodedChunk = Regex("[A-Za-z0-9+/_-]{16,}={0,2}")

    /** The http(s) URL encoded in [src], whole or in one of its parts; null when it holds none. */
    fun decrypt(src: String): String? = encodedChunk.findAll(src).firstNotNullOfOrNull { chunk ->
        listOf(Base64.DEFAULT, Base64.URL_SAFE).firstNotNullOfOrNull { flags ->
            runCatching { String(Base64.decode(chunk.value, flags)) }.getOrNull()?.takeIf { it.startsWith("http") }
        }
    }

    /** The playlist the embed page plays: a quoted .m3u8 link in the page, else one it holds encoded. */
    suspend fun resolveEmbedUrl(embedUrl: String): String? = withContext(Dispatchers.IO) {
        val html = runCatching { NetworkClient.get(embedUrl, embedUrl) }.getOrDefault("")
        Regex("[\"'](https?://[^\"']+\\.m3u8[^\"']*)[\"']").find(html)?.groupValues?.get(1)
            ?: decrypt(html) ?: decrypt(embedUrl)
    }
}
