/*
 * Wraps one stream-candidate request for an episode as a callable object that the repository runs
 * later through invoke.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.provider.ProviderRegistry

/**
 * Holds only its two arguments, so every invoke makes a fresh registry call.
 */
internal class AnimeRepositoryGetStreamCandidates(
    private val episode: Episode,
    private val preferredProvider: String
) {
    /**
     * Delegates to ProviderRegistry, passing the episode and preferred provider name through as
     * given.
     */
    suspend operator fun invoke(): List<StreamCandidate> =
        ProviderRegistry.extractStreamCandidates(episode, preferredProvider)

}
