/*
 * Turns one player source into a StreamResult, or into null when no direct media link is found.
 * The result pairs the media URL with a second value: the episode URL for putarin sources, and src
 * otherwise. The provider decides what counts as direct media and extracts it.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.network.NetworkClient
import com.telriro.anindo.core.provider.decryptor.PutarinDecryptor

internal class DefaultPlayerStreamCall(
    val isPutarin: Boolean,
    val src: String,
    val provider: OtakudesuProvider,
    val episode: Episode,
    val isDesu: Boolean
) {
    suspend operator fun invoke(): StreamResult? {
        // A putarin src is decrypted locally with no request, and the result is kept only if the
        // provider accepts it as direct media.
        return if (isPutarin) {
            val decrypted = PutarinDecryptor.decrypt(src)
            if (decrypted != null && provider.isDirectMediaUrl(decrypted)) StreamResult(decrypted, episode.url) else null
        } else {
            try {
                // Both branches fetch src with the episode URL as the second argument and scan the
                // returned HTML.
                if (isDesu) {
                    val html = NetworkClient.get(src, episode.url)
                    provider.extractDirectMediaFromHtml(html)?.let { StreamResult(it, src) }
                } else {
                    val html = NetworkClient.get(src, episode.url)
                    provider.extractDirectMediaFromHtml(html)?.let { StreamResult(it, src) }
                }
            } catch (_: Exception) { null }
        }
    }
}
