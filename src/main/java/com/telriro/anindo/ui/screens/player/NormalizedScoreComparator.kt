/*
 * Passes each candidate to scoreCandidate with the target quality and failed-server set given at
 * construction; both stay fixed for the comparator's lifetime, so one instance sorts a list by a
 * single rule.
 */
package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.StreamCandidate

// Orders candidates by their score for the normalized target quality, highest first.
internal class NormalizedScoreComparator(
    private val normalizedTarget: String,
    private val failedServersInSession: Set<String>,
) : Comparator<StreamCandidate> {

    /**
     * Scoring b first lets the higher score sort earlier: a=2, b=7 gives compareValues(7, 2) > 0,
     * so b sorts first.
     */
    override fun compare(
        a: StreamCandidate,
        b: StreamCandidate,
    ): Int = compareValues(
        scoreCandidate(
            candidate = b,
            targetQuality = normalizedTarget,
            failedServersInSession = failedServersInSession,
        ),
        scoreCandidate(
            candidate = a,
            targetQuality = normalizedTarget,
            failedServersInSession = failedServersInSession,
        ),
    )
}
