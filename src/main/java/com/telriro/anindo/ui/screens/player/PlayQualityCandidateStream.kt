/*
 * Resolves one candidate's stream, returning null instead of the exception whenever resolve throws
 * any Exception.
 */
package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult

internal suspend fun playQualityCandidateStream(candidate: StreamCandidate): StreamResult? {
    return try {
        candidate.resolve()
    } catch (_: Exception) {
        null
    }
}
