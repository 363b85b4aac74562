/*
 * Asks the provider to resolve an episode's iframe link and uses the episode page as the referer.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamResult

/** Returns [StreamResult] for an iframe/external stream URL. */
suspend fun iframeStream(provider: DramaidProvider, cleanIframe: String, ep: Episode): StreamResult {
    // If the provider returns null, the raw iframe URL is used and isHls keeps its default.
    return provider.resolveIframeStream(cleanIframe, ep.url)
        ?: StreamResult(
            url = cleanIframe,
            referer = ep.url
        )
}
