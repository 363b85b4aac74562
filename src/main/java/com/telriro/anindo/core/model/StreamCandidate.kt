package com.telriro.anindo.core.model

/**
 * One server/quality choice for an episode. The stream itself is looked up only when
 * [resolve] is called, so listing candidates stays cheap.
 */
data class StreamCandidate(
    val server: String,
    val quality: String,
    val isHls: Boolean,
    val resolver: suspend () -> StreamResult?
) {
    /** Runs the stored resolver; null when the server gave no stream. */
    suspend fun resolve(): StreamResult? = resolver()
}
