package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import kotlinx.coroutines.CancellationException

private suspend fun switchCandidateStream(candidate: StreamCandidate): StreamResult? {
    // Resolve failures come back as null rather than being thrown; a cancellation still ends the
    // caller.
    return try {
        candidate.resolve()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
