/*
 * Acts as a Comparator that scores both candidates through scoreCandidate with the fixed "Auto"
 * target and the same failed-server set on every comparison.
 */
package com.telriro.anindo.ui.screens.player

import com.telriro.anindo.core.model.StreamCandidate

// Orders candidates by their "Auto" score, highest first.
internal class AutoScoreComparator(
    private val failedServersInSession: Set<String>,
) : Comparator<StreamCandidate> {
    /**
     * Scoring b first reverses the order: scores a=5, b=3 give compareValues(3, 5) < 0, so a sorts
     * first.
     */
    override fun compare(
        a: StreamCandidate,
        b: StreamCandidate,
    ): Int = compareValues(
        scoreCandidate(
            candidate = b,
            targetQuality = "Auto",
            failedServersInSession = failedServersInSession,
        ),
        scoreCandidate(
            candidate = a,
            targetQuality = "Auto",
            failedServersInSession = failedServersInSession,
        ),
    )
}
