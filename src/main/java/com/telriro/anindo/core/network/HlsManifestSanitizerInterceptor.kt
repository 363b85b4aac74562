/*
 * Checks each successful response that looks like HLS by URL or content type and reads its body
 * into memory. If the text carries HLS tags, sanitizeManifest rewrites it line by line into
 * absolute URLs, and the response is rebuilt with an HLS content type. Any other body is handed
 * back unchanged, rebuilt from the bytes already read.
 */
package com.telriro.anindo.core.network

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Rewrites HLS manifest responses: drops blank lines, resolves relative segment lines and
 * `URI="..."` tag attributes against the request URL, and sets an HLS content type.
 */
class HlsManifestSanitizerInterceptor : Interceptor {

    /**
     * Captures the quoted attribute value; an empty `URI=""` never matches, because the group
     * needs at least one character.
     */
    private val uriTagRegex = Regex("URI=\"([^\"]+)\"")

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // Error responses pass through with their body unread.
        if (!response.isSuccessful) return response

        val requestUrl = request.url.toString()
        val contentType = response.header("Content-Type")?.lowercase().orEmpty()
        // Either the URL or the declared type is enough, so a segment under "/hls/" also
        // qualifies; this is why the body text is checked for tags next.
        val looksLikeHls =
            requestUrl.contains(".m3u8", ignoreCase = true) ||
                requestUrl.contains("/hls/", ignoreCase = true) ||
                contentType.contains("mpegurl") ||
                contentType.contains("application/x-mpegurl")

        if (!looksLikeHls) return response

        val body = response.body ?: return response
        // bytes() buffers and consumes the whole body, so the original body can't be returned
        // after this.
        val originalBytes = body.bytes()
        val originalText = originalBytes.decodeToString()
        val needsSanitization =
            originalText.startsWith("#EXTM3U") ||
                originalText.contains("#EXTINF") ||
                originalText.contains("#EXT-X-")

        if (!needsSanitization) {
            // The original body was consumed above, so hand back a fresh copy of its bytes, which
            // keeps a binary segment intact.
            val regeneratedBody = originalBytes.toResponseBody(body.contentType())
            return response.newBuilder().body(regeneratedBody).build()
        }

        val sanitized = sanitizeManifest(originalText, request.url)
        // The body's media type carries a charset, while the header set below doesn't.
        val sanitizedBody = sanitized.toResponseBody("application/vnd.apple.mpegurl; charset=utf-8".toMediaTypeOrNull())

        return response.newBuilder()
            .header("Content-Type", "application/vnd.apple.mpegurl")
            .body(sanitizedBody)
            .build()
    }

    private fun sanitizeManifest(content: String, baseUrl: HttpUrl): ByteArray {
        val lines = content.lines()
        val output = ArrayList<String>(lines.size)

        for (rawLine in lines) {
            // The trimmed form is used for the blank check and for segment URLs; tag lines keep
            // rawLine, so their surrounding whitespace survives.
            val line = rawLine.trim()
            if (line.isEmpty()) {
                continue
            }

            if (line.startsWith("#")) {
                if (line.contains("URI=\"")) {
                    val replaced = uriTagRegex.replace(rawLine) { match ->
                        val uri = match.groupValues[1]
                        val resolved = baseUrl.resolve(uri)?.toString() ?: uri
                        "URI=\"$resolved\""
                    }
                    output.add(replaced)
                } else {
                    output.add(rawLine)
                }
                continue
            }

            val resolved = baseUrl.resolve(line)?.toString() ?: line
            output.add(resolved)
        }

        // lines() also splits on "\r\n", so the output always uses "\n" and has no trailing
        // newline; toByteArray encodes UTF-8, matching the declared charset.
        return output.joinToString("\n").toByteArray()
    }
}
