package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.StreamResult

/** Returns [StreamResult] for a direct .mp4 stream. */
fun directMp4Stream(directMp4: String, base: String): StreamResult {
    // Referer is the base with a trailing slash; .mp4 is never HLS.
    return StreamResult(url = directMp4, referer = "$base/", isHls = false)
}
