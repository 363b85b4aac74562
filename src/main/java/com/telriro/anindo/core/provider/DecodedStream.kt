/*
 * Wraps an already-decoded URL in a StreamResult, using "base/" as the referer.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.StreamResult

/** Returns [StreamResult] for a pre-decoded URL. */
fun decodedStream(decodedUrl: String, base: String, isHls: Boolean): StreamResult {
    // HLS is true if the caller says so or the URL contains ".m3u8".
    return StreamResult(
        url = decodedUrl,
        referer = "$base/",
        isHls = isHls || decodedUrl.contains(".m3u8")
    )
}
