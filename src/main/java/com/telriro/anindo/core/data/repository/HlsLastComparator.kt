/*
 * Ranks stream candidates by their HLS flag and nothing else.
 */
package com.telriro.anindo.core.data.repository

import com.telriro.anindo.core.model.StreamCandidate

// Orders non-HLS candidates before HLS ones.
internal class HlsLastComparator : Comparator<StreamCandidate> {
    /**
     * HLS maps to 1 and others to 0, so equal flags compare as 0 and a stable sort keeps their
     * prior order.
     */
    override fun compare(
        a: StreamCandidate,
        b: StreamCandidate
    ): Int = compareValues(
        if (a.isHls) 1 else 0,
        if (b.isHls) 1 else 0
    )
}
