/*
 * Follows redirect responses in a loop, building each follow-up from the previous request with the
 * resolved Location, an adjusted method and a fixed set of copied headers. The loop ends at a
 * non-redirect response, at maxRedirects, or on a missing or unresolvable Location, and the last
 * response is returned.
 */
package com.telriro.anindo.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Follows redirects manually, up to [maxRedirects], and re-applies common media-request headers
 * (User-Agent, Referer, Origin, Range, Sec-Fetch-*) to each follow-up request.
 */
class PreserveHeaderRedirectInterceptor(
    private val maxRedirects: Int = 10,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var response = chain.proceed(request)
        var redirects = 0

        // With maxRedirects = 10, at most ten follow-ups are sent, and an eleventh redirect is
        // returned as-is; 0 returns the first response.
        while (response.isRedirect && redirects < maxRedirects) {
            redirects++
            val location = response.header("Location") ?: break
            val nextUrl = request.url.resolve(location) ?: break

            val method =
                when {
                    // 303 turns anything but GET or HEAD into GET; 301 and 302 rewrite only POST,
                    // and 307 and 308 keep the method and body.
                    response.code == 303 && request.method != "GET" && request.method != "HEAD" -> "GET"
                    (response.code == 301 || response.code == 302) && request.method == "POST" -> "GET"
                    else -> request.method
                }

            val body = if (method == "GET") null else request.body

            val builder = request.newBuilder()
                .url(nextUrl)
                .method(method, body)

            request.header("User-Agent")?.let { builder.header("User-Agent", it) }
            request.header("Referer")?.let { builder.header("Referer", it) }
            request.header("Origin")?.let { builder.header("Origin", it) }
            request.header("Range")?.let { builder.header("Range", it) }
            request.header("Sec-Fetch-Dest")?.let { builder.header("Sec-Fetch-Dest", it) }
            request.header("Sec-Fetch-Mode")?.let { builder.header("Sec-Fetch-Mode", it) }

            // Each superseded redirect is closed before the next call, so only the returned
            // response stays open.
            response.close()
            request = builder.build()
            response = chain.proceed(request)
        }

        return response
    }
}
