package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamResult

/** Returns [StreamResult] for a direct episode stream URL. */
fun episodeStream(cleanUrl: String, episode: Episode): StreamResult {
    // Referer is the episode page, not the site base; HLS only for .m3u8 URLs.
    return StreamResult(
        url = cleanUrl,
        referer = episode.url,
        isHls = cleanUrl.contains(".m3u8")
    )
}
