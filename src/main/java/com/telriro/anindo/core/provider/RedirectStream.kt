package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.provider.extractor.MediaStreamExtractor

/** Returns [StreamResult] for a redirect URL, falling back to the URL itself when it can't be resolved. */
suspend fun redirectStream(prem: String, base: String): StreamResult {
    // A null from the redirect resolver falls back to prem itself, so the URL is never empty.
    val resolved = MediaStreamExtractor.resolveRedirectUrl(prem, "$base/") ?: prem
    return StreamResult(
        url = resolved,
        referer = "$base/",
        isHls = resolved.contains(".m3u8")
    )
}
