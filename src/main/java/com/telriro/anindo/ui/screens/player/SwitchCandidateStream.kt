package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult

private suspend fun switchCandidateStream(candidate: StreamCandidate): StreamResult? {
    // Resolve failures come back as null rather than being thrown.
    return try {
        candidate.resolve()
    } catch (_: Exception) {
        null
    }
}
