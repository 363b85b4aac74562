package com.telriro.anindo.core.model

/**
 * A playable stream: the media URL with the Referer (and any other headers) its host expects.
 * isHls marks an HLS playlist rather than a single file.
 */
data class StreamResult(
    val url: String,
    val referer: String?,
    val isHls: Boolean = false,
    val headers: Map<String, String> = emptyMap()
)
