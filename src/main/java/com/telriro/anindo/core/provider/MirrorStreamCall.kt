/*
 * Stores the arguments for one mirror lookup and, when invoked, forwards them with the episode URL
 * to provider.resolveMirrorStream.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Episode

internal class MirrorStreamCall(
    val provider: OtakudesuProvider,
    val base: String,
    private val episode: Episode,
    val dataContent: String,
    val serverName: String?,
    val actions: List<String>
) {
    suspend operator fun invoke() = provider.resolveMirrorStream(base, episode.url, dataContent, serverName, actions)
}
